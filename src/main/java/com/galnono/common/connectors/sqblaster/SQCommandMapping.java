/*
 * Maps a command_mapping element attached to a button or view controller. Every attribute is
 * optional, so an empty element parses with null strings and false flags.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="command_mapping", strict=false)
public class SQCommandMapping {
	@Attribute(name="command_name", required=false)
	public String command_name;
	@Attribute(name="control_state", required=false)
	public String control_state;
	@Attribute(name="SQSource", required=false)
	public String SQSource;
	@Attribute(name="SQKeyCode", required=false)
	public String SQKeyCode;
	@Attribute(name="device_key", required=false)
	public String device_key;
	@Attribute(name="ir_data", required=false)
	public String ir_data;
	@Attribute(name="gateway_id", required=false)
	public String gateway_id;
	/**
	 * Parses as false when the attribute is missing.
	 */
	@Attribute(name="isParameterized", required=false)
	public boolean isParameterized;
	/**
	 * Kept as raw text; nothing here parses it into a date.
	 */
	@Attribute(name="learn_date", required=false)
	public String learn_date;
	@Attribute(name="support_ph", required=false)
	public boolean support_ph;
}
