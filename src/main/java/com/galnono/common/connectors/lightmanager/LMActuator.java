/*
 * Maps an XML actuator element to a name and a list of commands, and works out the actuator's id
 * and kind from those commands. The id and type are found on first call and kept in private
 * fields, so later calls skip the scan. Name lookups ignore case, but prefix lookups on parameters
 * do not.
 */
package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="actuator")
public class LMActuator 
{
    public static int TYPE_SWITCH = 1;
    public static int TYPE_DIMMER = 2;
    public static int TYPE_SHUTTER = 3;

		@Element
		public String name;
		
		@Element
		public LMCommandList commandlist;

    private String id = null;
    private int type = -1;
		
		/**
		 * Returns the parameter of the first command whose name matches, ignoring case, or null if
		 * none matches.
		 */
		public String getCommandFromName(String cmdName) {
			if(this.commandlist != null && this.commandlist.commands != null && this.commandlist.commands.size() > 0) {
				for (LMCommand command : this.commandlist.commands) {
					if(command.name.equalsIgnoreCase(cmdName)) return command.param;
				}
			}
			
			return null;
		}
		
		/**
		 * Matches the start of the parameter, not the name, and the match is case-sensitive.
		 */
		public String getCommandFromPrefix(String cmdPrefix) {
			if(this.commandlist != null && this.commandlist.commands != null && this.commandlist.commands.size() > 0) {
				for (LMCommand command : this.commandlist.commands) {
			  	if(command.param.startsWith(cmdPrefix)) return command.param;
				}
			}
			
			return null;
		}		
		
    public String getId() {
    		if(this.id == null) {
			// The break only leaves the inner loop, so a later command's "id=" pair replaces an
			// earlier one. For example, "cmd=on&id=4" followed by "cmd=off&id=7" gives "7". If no
			// pair is found, id stays null and the scan runs again on the next call.
			if(this.commandlist != null && this.commandlist.commands != null && this.commandlist.commands.size() > 0) {
				for (LMCommand command : this.commandlist.commands) {
					// Command parameters are "&"-separated key=value pairs; look for the "id" one
			  	String[] cmdParams = command.param.split("&");
			  	for(String cmdParam : cmdParams) { 
			  		if(cmdParam.startsWith("id=")) {
			  			this.id = cmdParam.substring(cmdParam.indexOf("=")+1);
								break;
			  		}
			  	}				  			  	
				}
			}
    	}
    		
    	return this.id;
    }
    
    public int getType() {
    	// If commandlist is null, nothing is set and -1 is returned. The first command that is
    	// named "up" or has "cmd=dim" in its parameter decides the type.
    	if(this.type == -1) {
    		if(this.commandlist != null && this.commandlist.commands != null && this.commandlist.commands.size() > 0) {
        	for (LMCommand command : this.commandlist.commands) {
        		if(command.name.equalsIgnoreCase("up")) {
        			this.type = TYPE_SHUTTER;
        			break;
        		}
        		else if(command.param.contains("cmd=dim")) {
        			this.type = TYPE_DIMMER;
        			break;
        		}
        	}
        	// A non-empty list with no shutter or dimmer command falls back to switch.
        	if(this.type == -1) this.type = TYPE_SWITCH;
      	}
    	}
    	
    	return this.type;
    }
}
