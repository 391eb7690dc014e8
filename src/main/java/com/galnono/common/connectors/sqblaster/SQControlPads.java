/*
 * Root of a control-pad document. Here version is optional, while SQChannelLists requires it. Pads
 * are read inline into a list.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SQControlPads", strict=false)
public class SQControlPads {
	@Attribute(name="version", required=false)
	public String version;
	@ElementList(inline=true, required=false)
	public List<SQControlPad> sqcontrolpads;
}
