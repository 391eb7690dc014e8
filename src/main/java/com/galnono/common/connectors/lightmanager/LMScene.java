package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="scene")
public class LMScene 
{
		@Element
		public String name;			// name of the scene
		
		@Element
		public String param;		// parameters of the scene
		
    /**
     * Everything after the first "=" is the id, e.g. "id=7" gives "7". With no "=", indexOf gives
     * -1, so the whole string is returned.
     */
    public String getId() {
    	return this.param.substring(this.param.indexOf("=")+1);
    }
}
