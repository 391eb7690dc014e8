package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A zone (room) with its actuators.
 */
@Root(name="zone", strict=false)
public class LMZone 
{
		@Element
		public String name;
		
		@Element(required=false)
		public LMActuators actuators;
}
