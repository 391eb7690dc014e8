package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

/**
 * One value_list entry of a peripheral, a JSON array read by position:
 * [0] value, [1] label, [3] a number (Integer or Double).
 */
public class EedomusValueList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
