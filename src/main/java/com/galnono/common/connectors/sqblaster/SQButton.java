/*
 * Maps a button element to fields through the Simple XML library. Because strict=false, the parser
 * skips any attribute or child element not declared here instead of failing.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="button", strict=false)
public class SQButton {
	/**
	 * This is the only required attribute, so a button element without name makes deserialization
	 * fail.
	 */
	@Attribute(name="name")
	public String name;
	@Attribute(name="title", required=false)
	public String title;
	@Attribute(name="class_name", required=false)
	public String class_name;
	/**
	 * Optional booleans like this one stay false when the attribute is absent, and optional
	 * strings stay null.
	 */
	@Attribute(name="show_touch", required=false)
	public boolean show_touch;
	@Attribute(name="z_position", required=false)
	public String z_position;
	@Attribute(name="SQKeyCode", required=false)
	public String SQKeyCode;
	@Attribute(name="isDigits", required=false)
	public boolean isDigits;
	@Attribute(name="isDeviceOnly", required=false)
	public boolean isDeviceOnly;
	@Attribute(name="isMultiState", required=false)
	public boolean isMultiState;
	/**
	 * The nested command_mapping child is null when absent. SQViewController reuses the same
	 * element shape.
	 */
	@Element(name="command_mapping", required=false)
	public SQCommandMapping commandmapping;
	@Element(name="rectangle", required=false)
	public SQRectangle rectangle;
}
