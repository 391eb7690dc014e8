/*
 * Root of a channel-list document: a required version attribute and any number of list children.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SQChannelLists", strict=false)
public class SQChannelLists {
	@Attribute(name="version")
	public String version;
	/**
	 * The inline list sits directly under the root with no wrapper, and it is null when no lists
	 * appear.
	 */
	@ElementList(inline=true, required=false)
	public List<SQList> sqlists;
}
