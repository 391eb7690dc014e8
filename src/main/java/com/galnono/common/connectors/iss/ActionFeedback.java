/*
 * Jackson binds only the success flag of an action answer and skips any other properties.
 */
package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of devices/{id}/action/{action}[/{param}].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionFeedback {
    public boolean success;
}
