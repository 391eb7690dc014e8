/*
 * Jackson binds the error code and its description from a failed token request.
 */
package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * OAuth2 error answer, e.g. {"error":"invalid_grant","error_description":"..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxError {
    public String error;
    public String error_description;
}
