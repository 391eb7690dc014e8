/*
 * Simple XML maps the actuator children, listed inline without a wrapper, into a list, and skips
 * unknown elements and attributes.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The actuators element of a zone.
 */
@Root(name="actuators", strict=false)
public class LMActuators 
{
		@ElementList(entry="actuator", inline=true, required=false)
		public List<LMActuator> actuators;
}
