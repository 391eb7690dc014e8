/*
 * Maps a rectangle's four required values. Each must parse as a Double, and a missing one fails
 * deserialization of the enclosing element.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="rectangle", strict=false)
public class SQRectangle {
	@Attribute(name="x", required=true)
	public Double x;
	@Attribute(name="y", required=true)
	public Double y;
	@Attribute(name="height", required=true)
	public Double height;
	@Attribute(name="width", required=true)
	public Double width;
}
