package com.galnono.common.dashboards;

import android.content.Context;

import com.galnono.common.IHUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Define a static dashboard (less params than a regular one).
 *
 */
public class DashStaticDef {
	
	/** Dashboard widgets definition. */
	public HashMap<String, DashWidgetDef> widgets;
	
	/** Dashboard id. */
	public String id;
	
	/** Dashboard index, -1 when not set. */
	public int index = -1;
	
	/** Dashboard name for tabs. */
	public String name;
	
	/** Dashboard predefined bg color. */
	public Integer bgColor;
	
	/** Dashboard background file name. */
	public String bgFile;
	
	/** Layout class used for this dashboard. */
	public String cls;
	
	/**
	 * Get all widget definitions on this dashboard.
	 * @return Widget definitions, never null.
	 */
	public HashMap<String, DashWidgetDef> getWidgetDefs() {
		// Created on first use, so callers can add widgets without a null check.
		if (widgets == null) {widgets = new HashMap<String, DashWidgetDef>();}
		return widgets;
	}
	
	/**
	 * Clone the definition. Create a new page but keep the same settings.
	 * @param ctx Context.
	 * @return Cloned definition with a new id.
	 */
	public DashStaticDef clone(Context ctx) {
		DashStaticDef def = new DashStaticDef();
		def.name = name;
		def.cls = cls;
		def.bgColor = bgColor;
		
		// Transfer widgets settings
		def.widgets = new HashMap<String, DashWidgetDef>();
		// Reads widgets through the lazy getter, so a page without widgets is fine. Keys are kept, and each widget is
		// cloned with a new id of its own.
		for (String key : getWidgetDefs().keySet()) {
			def.widgets.put(key, widgets.get(key).clone(ctx));
		}
		
		// Generate a new id
		SecureRandom random = new SecureRandom();
		// 48 random bits in base 32 give at most 10 characters, e.g. 2^48-1 prints as
		// "7vvvvvvvvv". It must exist before the background copy below.
		def.id = new BigInteger(48, random).toString(32);
		
		// Clone background file
		if ( (bgFile != null) && (!bgFile.equalsIgnoreCase("")) ) {
			// The background file is copied from the old id to the new one, so the pages do not
			// share a file. index is not copied and stays -1.
			def.bgFile = IHUtils.cloneDashPageBackground(ctx, id, def.id);
		}
		
		return def;
	}
}
