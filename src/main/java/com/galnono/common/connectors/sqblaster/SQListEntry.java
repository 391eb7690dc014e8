/*
 * Maps one list_entry: a required name plus optional ch_number, icon and entry_type. All are
 * strings, so ch_number is never parsed as a number.
 */
package com.galnono.common.connectors.sqblaster;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="list_entry", strict=false)
public class SQListEntry {
	@Attribute(name="name")
	public String name;
	@Attribute(name="ch_number", required=false)
	public String ch_number;
	@Attribute(name="icon", required=false)
	public String icon;
	@Attribute(name="entry_type", required=false)
	public String entry_type;
}
