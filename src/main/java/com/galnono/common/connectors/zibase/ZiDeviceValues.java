/*
 * Maps one "ev" element of a Zibase sensor list, and works out the device's protocol code from
 * either the explicit "pro" attribute or the numeric type.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="ev")
public class ZiDeviceValues {	
	  @Attribute(name="id")
	  public String id;

	  @Attribute(name="gmt")
	  public String gmt;
		
	  @Attribute(name="type")
	  public String type;
		
	  @Attribute(name="v1")
	  public String value1;

	  @Attribute(name="v2")
	  public String value2;

	  @Attribute(name="pro", required=false, empty="")
	  public String pro;

	  @Attribute(name="lowbatt", required=false, empty="")
	  public String lowbatt;
	  
	  private String getProFromType() {
	  	// The type is used as an index into this array.
	  	String[] protoName = {".0", "XS", "VS", ".3", "X10_ON", "TS", "CS", "OS", "VR", "X10_OFF", "WS", ".11", ".12", ".13", "DT", ".15", ".16", ".17", "PZ", "ZW_ON", "ZW_OFF"};
	  	String result = "";
	  	
	  	try {
	  		// A type that is not a number or is outside 0 to 20 throws, and the catch leaves
	  		// result as "".
	  		result = protoName[Integer.parseInt(this.type)];
	  	} catch (Exception e) { 
	  	}

	  	return result;
	  }
	  
	  public String getPro() {
	  	// A non-empty pro attribute wins, then a non-empty type, and otherwise null.
	  	if(this.pro != null && !this.pro.equals("")) return this.pro;
	  	else if(this.type != null && !this.type.equals("")) return this.getProFromType();
	  	
	  	return null;
	  }
}
