/*
 * Wrapper with root name SQDeviceConfiguration that holds device_configuration children inline.
 * The list is null when there are none.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SQDeviceConfiguration", strict=false)
public class SQDeviceConfigurations {
	@ElementList(inline=true, required=false)
	public List<SQDeviceConfiguration> sqdevconfs;
}
