/*
 * Maps a Zibase sensor document, with its variables, device values and calendars. It finds device
 * values by a combined protocol-and-id key and reads variables by number.
 */
package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="doc")
public class ZiSensors
{
	@Attribute(name="zb")
	public String zbName;
	
	@Element(name="idx")
	public String idx;

	@ElementList(name="vars")
	public List<ZiVariable> vars;

	@ElementList(name="evs")	
	public List<ZiDeviceValues> evs;

	@ElementList(name="cals")	
	public List<ZiCalendar> cals;
	
	@Element(name="x10tab") 
	public String x10tab;

	@Element(name="zwtab") 
	public String zwtab;

	@Element(name="zwlowbatt") 
	public String zwlowbatt;

	@Element(name="zwpre") 
	public String zwpre;
	
	@Element(name="zwerr") 
	public String zwerr;

	
	/**
	 * The key is getPro() joined to the id, so pro "OS" with id "123" matches "OS123". The first
	 * match wins.
	 */
	public ZiDeviceValues findDeviceValueFromDevID(String devID) {
		for (ZiDeviceValues values : evs) {
			if(devID.equals(values.getPro() + values.id)) return values;
		}
				
		return null;
	}

	/**
	 * Matches on devID in exactly the same way as findDeviceValueFromDevID.
	 */
	public ZiDeviceValues findDeviceValueFromDevIDProto(String devID, String proto) {
		for (ZiDeviceValues values : evs) {
			if(devID.equals(values.getPro() + values.id)) return values;
		}
				
		return null;
	}
	
	/**
	 * The int is compared as its decimal string, so 5 matches varId "5". Returns "" when vars is
	 * null or nothing matches.
	 */
	public String getVariableValue(int varId) {
		if(this.vars != null) {
	    for(ZiVariable var : this.vars) {
	    	if(var.varId.equals(String.valueOf(varId))) return var.value;
	    }
		}
		
		return "";
	}
}
