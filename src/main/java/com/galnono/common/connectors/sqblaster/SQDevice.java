/*
 * Maps a device key with its inline command entries and looks up one entry's ir_data by key code.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SQCommandInfo", strict=false)
public class SQDevice {
	@Attribute(name="key")
	public String key;
	@ElementList(inline=true, required=false)
	public List<SQCommandInfo> sqcommandinfos;
	
	/**
	 * Scans the list in order and returns the first entry whose SQKeyCode equals keyCode. For
	 * entries with codes 5 and 7, keyCode 7 returns the second entry's ir_data. A null list, a
	 * null keyCode or no match returns an empty string.
	 */
	public String getIrDataforKeyCode(String keyCode) {
		if (sqcommandinfos != null) {
			for (SQCommandInfo ci:sqcommandinfos) {
				if (ci.SQKeyCode != null && ci.SQKeyCode.equals(keyCode)) {
					return ci.ir_data;
				}
			}
		}
		return "";
	}
}
