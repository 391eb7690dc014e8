package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Variable entry of sensors.xml (vars list), e.g. &lt;var id="16" val="21"/&gt;.
 */
@Root(name="var", strict=false)
public class ZiVariable {
	@Attribute(name="id")
	public String varId;

	@Attribute(name="val")
	public String value;
}
