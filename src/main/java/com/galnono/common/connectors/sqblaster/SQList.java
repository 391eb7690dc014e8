/*
 * Maps a named list element. name is required, and the list_entry children are read inline and are
 * null when none appear.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="list", strict=false)
public class SQList {
	@Attribute(name="name")
	public String name;
	@ElementList(inline=true, required=false)
	public List<SQListEntry> sqlistentries;
}
