/*
 * Maps one device_configuration element with its connection and identity settings. Only key and
 * name are required, so a missing one fails deserialization. Every other attribute stays null when
 * absent. All values are kept as strings, including channel and delay.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="device_configuration", strict=false)
public class SQDeviceConfiguration {
	@Attribute(name="UEIDeviceType", required=false)
	public String UEIDeviceType;
	@Attribute(name="command_protocol", required=false)
	public String command_protocol;
	@Attribute(name="device_type", required=false)
	public String device_type;
	@Attribute(name="gateway_id", required=false)
	public String gateway_id;
	@Attribute(name="ir_channel", required=false)
	public String ir_channel;
	@Attribute(name="key", required=true)
	public String key;
	@Attribute(name="location", required=false)
	public String location;
	@Attribute(name="manufacturer", required=false)
	public String manufacturer;
	@Attribute(name="model", required=false)
	public String model;
	@Attribute(name="model_number", required=false)
	public String model_number;
	@Attribute(name="name", required=true)
	public String name;
	/**
	 * Held as text. SQBlast types its delay as Integer, so moving this value there requires
	 * parsing it first.
	 */
	@Attribute(name="ms_delay", required=false)
	public String ms_delay;
	@Attribute(name="transport_protocol", required=false)
	public String transport_protocol;
}
