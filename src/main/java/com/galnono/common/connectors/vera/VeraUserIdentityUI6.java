package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Decoded Identity of a UI6/UI7 user authentication (see VeraUserAuthUI6.getIdentity()).
 * PK_Account names the account whose boxes the remote discovery lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VeraUserIdentityUI6
{
	public String PK_Account;
}
