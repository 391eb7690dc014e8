package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of the box's config.xml: light scenes, actuators outside any zone, and the zones, e.g.
 * &lt;config&gt;&lt;lightscenes&gt;&lt;scene&gt;..&lt;/scene&gt;&lt;/lightscenes&gt;
 * &lt;actuators&gt;&lt;actuator&gt;..&lt;/actuator&gt;&lt;/actuators&gt;
 * &lt;zone&gt;&lt;name&gt;..&lt;/name&gt;&lt;actuators&gt;..&lt;/actuators&gt;&lt;/zone&gt;..&lt;/config&gt;.
 */
@Root(name="config", strict=false)
public class LMRoot 
{
		@Element(required=false)
		public LMScenes lightscenes;
		
		@ElementList(name="actuators", entry="actuator", required=false)
		public List<LMActuator> actuators;
		
		@ElementList(entry="zone", inline=true, required=false)
		public List<LMZone> zones;
}
