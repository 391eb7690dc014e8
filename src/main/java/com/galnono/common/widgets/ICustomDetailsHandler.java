package com.galnono.common.widgets;

import java.util.LinkedHashMap;

/**
 * Interface to implement to provide the detail rows shown in a details dialog.
 */
public interface ICustomDetailsHandler {

    /**
     * @return Details to show, as (label, value) rows in display order.
     */
    LinkedHashMap<String, String> getCustomDetails();
}
