/*
 * Maps a label element. Every attribute is optional, and size and numberOfLines are kept as text
 * rather than numbers.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="label", strict=false)
public class SQLabel {
	@Attribute(name="name", required=false)
	public String name;
	@Attribute(name="title", required=false)
	public String title;
	@Attribute(name="size", required=false)
	public String size;
	@Attribute(name="z_position", required=false)
	public String z_position;
	@Attribute(name="numberOfLines", required=false)
	public String numberOfLines;
	/**
	 * Uses the same SQKeyCode attribute name as SQButton and SQCommandMapping.
	 */
	@Attribute(name="SQKeyCode", required=false)
	public String SQKeyCode;
	/**
	 * This flag and the three below parse as false when omitted.
	 */
	@Attribute(name="makeItFit", required=false)
	public boolean makeItFit;
	@Attribute(name="isDigits", required=false)
	public boolean isDigits;
	@Attribute(name="isDeviceOnly", required=false)
	public boolean isDeviceOnly;
	@Attribute(name="isMultiState", required=false)
	public boolean isMultiState;
}
