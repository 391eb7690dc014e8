package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer of get_xml_photo.php: the box's LAN address and its cameras.
 */
@Root(name="cameras", strict=false)
public class ZiCameras {
	@Element(name="ipLan", required=false)
	public String ipLan;

	@ElementList(entry="camera", inline=true, required=false)
	public List<ZiCamera> cameras;
}
