package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Box configuration of get_xml.php: a root &lt;r&gt; holding &lt;e&gt; devices, &lt;m&gt; scenarios and
 * &lt;thermostat1&gt; thermostats side by side.
 */
@Root(name="r", strict=false)
public class ZiDeviceDescription {
	@ElementList(entry="e", inline=true, required=false)
	public List<ZiDevice> zidevices;

	@ElementList(entry="m", inline=true, required=false)
	public List<ZiMacro> zimacros;

	@ElementList(entry="thermostat1", inline=true, required=false)
	public List<ZiThermostat> zithermos;
}
