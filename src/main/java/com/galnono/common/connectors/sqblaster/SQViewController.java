/*
 * Maps a view_controller element: an optional name, position and class strings, plus an optional
 * command_mapping child.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="view_controller", strict=false)
public class SQViewController {
	@Attribute(name="name", required=false)
	public String name;
	/**
	 * x and y are boxed Doubles, so they stay null rather than zero when absent. In SQRectangle
	 * the same names are required.
	 */
	@Attribute(name="x", required=false)
	public Double x;
	@Attribute(name="y", required=false)
	public Double y;
	@Attribute(name="control_class", required=false)
	public String control_class;
	@Attribute(name="pds_vc", required=false)
	public String pds_vc;
	@Attribute(name="list_name", required=false)
	public String list_name;
	@Attribute(name="className", required=false)
	public String className;
	@Attribute(name="image_name", required=false)
	public String image_name;
	/**
	 * Parsed into the same SQCommandMapping type that SQButton uses.
	 */
	@Element(name="command_mapping", required=false)
	public SQCommandMapping commandmapping;
}
