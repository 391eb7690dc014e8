/*
 * Maps one command_info element. command_name and ir_data are required, and the other attributes
 * are optional strings.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="command_info", strict=false)
public class SQCommandInfo {
	@Attribute(name="command_name")
	public String command_name;
	@Attribute(name="ir_data")
	public String ir_data;
	@Attribute(name="SQSource", required=false)
	public String SQSource;
	@Attribute(name="UEIDeviceType", required=false)
	public String UEIDeviceType;
	/**
	 * SQDevice.getIrDataforKeyCode compares this value to pick which entry's ir_data to return.
	 */
	@Attribute(name="SQKeyCode", required=false)
	public String SQKeyCode;
	@Attribute(name="source_id", required=false)
	public String source_id;
}
