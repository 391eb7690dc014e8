/*
 * Reads a thermostat's settings from one colon-separated "data" attribute. Field 0 is the name and
 * the other positions hold numbers.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="thermostat1")
public class ZiThermostat {
	@Attribute(name="data")
	public String data;	
	
	
	/**
	 * Splits the data on every call. A missing index, a non-numeric field or null data prints the
	 * stack trace and gives null. For example, "a:1:x:7" gives 1 for field 1 and 7 for field 3,
	 * but null for field 4.
	 */
	private Integer getDataField(int fieldNum) {
		Integer res = null;
		
		try {
			res = Integer.parseInt(this.data.split(":")[fieldNum]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	private String getDataFieldStr(int fieldNum) {
		String res = null;
		
		try {
			// The same as getDataField without the integer parse, so a field that is not numeric
			// is still returned.
			res = this.data.split(":")[fieldNum];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public Integer getThermostatType() {
		return this.getDataField(1);
	}
	
	public Integer getCurTempVar() {
		return this.getDataField(3);
	}

	public Integer getSetPoint1Var() {
		return this.getDataField(4);
	}

	public Integer getSetPoint2Var() {
		return this.getDataField(6);
	}
	
	public Integer getModeVar() {
		return this.getDataField(5);
	}

	public Integer getInternalVar() {
		return this.getDataField(9);
	}
	
	public Integer getSceneId() {
		return this.getDataField(11);
	}
	
	public String getName() {
		return this.getDataFieldStr(0);
	}
}
