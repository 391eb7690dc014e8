/*
 * Maps a service element keyed by a required identity. It has optional descriptive strings and
 * inline service_attribute children.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="service", strict=false)
public class SQService {
	@Attribute(name="identity", required=true)
	public String identity;
	@Attribute(name="service_type", required=false)
	public String service_type;
	@Attribute(name="description", required=false)
	public String description;
	@Attribute(name="description_plural", required=false)
	public String description_plural;
	/**
	 * A single string; nothing here splits it into separate channels.
	 */
	@Attribute(name="ir_channels", required=false)
	public String ir_channels;
	/**
	 * Null rather than empty when the service lists no attributes.
	 */
	@ElementList(inline=true, required=false)
	public List<SQServiceAttribute> sqattributes;
}
