package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One camera of get_xml_photo.php with its stored photos. directory is the folder (room); the
 * connector sets "NoGroup" when it is empty.
 */
@Root(name="camera", strict=false)
public class ZiCamera {
	@Attribute(name="num")
	public String num;

	@Attribute(name="cameraId", required=false)
	public String cameraId;

	@Attribute(name="cameraId2", required=false)
	public String cameraId2;

	@Attribute(name="camip", required=false)
	public String camip;

	@Attribute(name="directory", required=false)
	public String directory;

	@ElementList(entry="photo", inline=true, required=false)
	public List<ZiPhoto> photos;
}
