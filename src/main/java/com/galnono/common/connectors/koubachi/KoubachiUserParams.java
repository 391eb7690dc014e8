package com.galnono.common.connectors.koubachi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Inner "user" object of the login answer; single_access_token is the user credential sent with
 * every request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KoubachiUserParams {
    public int id;
    public String first_name;
    public String single_access_token;
}
