package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

/**
 * Macro of a peripheral (macro_list), a JSON array read by position: [0] id, [1] name.
 */
public class EedomusMacro extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    /**
     * The id may come as a number or as a numeric string; anything else gives -1.
     */
    public int getId() {
        Object id = get(0);
        if (id instanceof Number) return ((Number) id).intValue();
        try {
            return Integer.parseInt(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getName() {
        Object name = get(1);
        return name == null ? null : String.valueOf(name);
    }
}
