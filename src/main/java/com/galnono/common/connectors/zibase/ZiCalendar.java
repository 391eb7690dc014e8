package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Root;

/**
 * Calendar entry of sensors.xml (cals list). Its content is not used.
 */
@Root(name="cal", strict=false)
public class ZiCalendar {
}
