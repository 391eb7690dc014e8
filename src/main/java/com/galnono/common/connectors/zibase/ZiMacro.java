package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Scenario entry of get_xml.php, e.g. &lt;m id="9" icon="logoMacro_Portes.png"&gt;&lt;n&gt;Alarm&lt;/n&gt;&lt;/m&gt;.
 * f is the folder (room).
 */
@Root(name="m", strict=false)
public class ZiMacro {
	@Attribute(name="id")
	public String id;

	@Element(name="n")
	public String name;

	@Attribute(name="f", required=false)
	public String directory;
}
