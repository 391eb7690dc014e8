/*
 * Simple XML gathers the inline command children into a list, skips unknown elements, and treats
 * commands as optional.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The commandlist element of an actuator.
 */
@Root(name="commandlist", strict=false)
public class LMCommandList 
{
		@ElementList(entry="command", inline=true, required=false)
		public List<LMCommand> commands;
}
