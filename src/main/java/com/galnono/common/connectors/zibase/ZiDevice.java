package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Device entry of get_xml.php, e.g.
 * &lt;e t="receiverXDom" i="logotype_VoletsRoulants.png" c="P2" p="5" f="Salon"&gt;&lt;n&gt;Volets&lt;/n&gt;&lt;/e&gt;.
 * f is the folder (room); c1/c2 are the on/off ids of a COMMANDE2 device; m2 names the module
 * ("Chacon_dim" for a dimmable one).
 */
@Root(name="e", strict=false)
public class ZiDevice {
	@Element(name="n")
	public String name;

	@Attribute(name="t")
	public String type;

	@Attribute(name="i", required=false)
	public String image;

	@Attribute(name="c")
	public String devid;

	@Attribute(name="p", required=false)
	public String protocol;

	@Attribute(name="f", required=false)
	public String directory;

	@Attribute(name="c1", required=false)
	public String c1;

	@Attribute(name="c2", required=false)
	public String c2;

	@Attribute(name="m2", required=false)
	public String m2;
}
