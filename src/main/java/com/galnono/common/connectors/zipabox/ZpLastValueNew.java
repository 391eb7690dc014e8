package com.galnono.common.connectors.zipabox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Entry of ZpDefinitions.allAttributes. Its content is not used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZpLastValueNew {
}
