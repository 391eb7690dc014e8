/*
 * Maps a control_pad element with an optional icon and name, and its control_panel children listed
 * inline.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="control_pad", strict=false)
public class SQControlPad {
	@Attribute(name="icon", required=false)
	public String icon;
	@Attribute(name="name", required=false)
	public String name;
	/**
	 * Stays null, not empty, when the pad has no panels.
	 */
	@ElementList(inline=true, required=false)
	public List<SQControlPanel> sqcontrolpanels;
}
