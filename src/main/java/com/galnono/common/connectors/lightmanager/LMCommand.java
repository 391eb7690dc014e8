package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="command", strict=false)
public class LMCommand 
{
		@Element
		public String name;			// name of the command, e.g. "on", "up"
		
		@Element
		public String param;		// query string sent to the box, e.g. "cmd=on&id=12"
}
