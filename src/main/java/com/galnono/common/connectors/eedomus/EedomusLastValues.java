package com.galnono.common.connectors.eedomus;

import java.util.ArrayList;

/**
 * Answer of json_last_values.php: an array of [id, value, date] arrays.
 */
public class EedomusLastValues extends ArrayList<EedomusLastValue> {
    private static final long serialVersionUID = 1L;
}
