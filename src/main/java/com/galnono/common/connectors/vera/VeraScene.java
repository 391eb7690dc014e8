package com.galnono.common.connectors.vera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Scene of user_data2. Timestamp is in seconds; room 0 means no room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VeraScene
{
	public int id;
	public String name;
	public int room;
	public long Timestamp;
}
