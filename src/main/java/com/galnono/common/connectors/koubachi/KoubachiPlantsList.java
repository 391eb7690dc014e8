package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Answer of plants: a JSON array of {"plant":{...}} objects. jsonContent keeps the raw answer so
 * the connector can cache it.
 */
public class KoubachiPlantsList extends ArrayList<KoubachiPlant> {

    private static final long serialVersionUID = 1L;

    public String jsonContent;
}
