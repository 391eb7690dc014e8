package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One stored photo of a camera; time is its Unix time in seconds.
 */
@Root(name="photo", strict=false)
public class ZiPhoto {
	@Attribute(name="time")
	public String time;
}
