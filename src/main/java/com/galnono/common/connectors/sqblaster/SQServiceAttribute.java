/*
 * Maps one service_attribute: a required name, optional text fields and a set of flags.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="service_attribute", strict=false)
public class SQServiceAttribute {
	@Attribute(name="name", required=true)
	public String name;
	@Attribute(name="description", required=false)
	public String description;
	@Attribute(name="data_type", required=false)
	public String data_type;
	/**
	 * Each boolean here parses as false when omitted. By default an attribute is therefore not
	 * editable, not required, not secure, not visible, not connection-affecting and not
	 * license_only.
	 */
	@Attribute(name="editable", required=false)
	public boolean editable;
	@Attribute(name="required", required=false)
	public boolean required;
	@Attribute(name="secure", required=false)
	public boolean secure;
	@Attribute(name="visible", required=false)
	public boolean visible;
	@Attribute(name="affectsConnection", required=false)
	public boolean affectsConnection;
	@Attribute(name="keyboard_type", required=false)
	public String keyboard_type;
	/**
	 * The value stays text whatever data_type says; no conversion happens here.
	 */
	@Attribute(name="value", required=false)
	public String value;
	@Attribute(name="license_only", required=false)
	public boolean license_only;
}
