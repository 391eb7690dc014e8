/*
 * Maps a control_panel element whose buttons, labels and view controllers appear inline as its
 * children.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="control_panel", strict=false)
public class SQControlPanel {
	@Attribute(name="name", required=false)
	public String name;
	@Attribute(name="nameOfViewController", required=false)
	public String nameOfViewController;
	/**
	 * tabNum is held as text, not as a number.
	 */
	@Attribute(name="tabNum", required=false)
	public String tabNum;
	
	/**
	 * Simple XML fills each inline list from the children matching that item type's root name. Any
	 * list whose kind is absent stays null.
	 */
	@ElementList(inline=true, required=false)
	public List<SQButton> sqbuttons;
	@ElementList(inline=true, required=false)
	public List<SQLabel> sqlabels;
	@ElementList(inline=true, required=false)
	public List<SQViewController> sqviewcontrollers;
}
