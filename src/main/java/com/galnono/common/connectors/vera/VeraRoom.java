/*
 * Jackson-mapped room record holding an id and a name; unknown JSON fields are ignored.
 */
package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Room of user_data2.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VeraRoom
{
	public int id;
	public String name;
}
