package com.galnono.common.dashboards;

import android.content.Context;

import com.galnono.common.IHUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Define a widget on a dashboard.
 *
 */
public class DashWidgetDef {
	
	/** Widget class name. */
	public String wType;
	
	/** Parameters values. */
	public HashMap<String, String> params;
	
	/** Default icon. */
	public Integer iconRsc;
	
	/** Does this widget's icon has to be inverted ? */
	public boolean invertIcon = false;
	
	/** Widget id (random string). */
	public String id;
	
	/** Hint used to retrieve cached settings. */
	public String cacheHint;
	
	/** Predefined widget background color. */
	public Integer bgColor;
	
	/** Predefined widget text color. */
	public Integer txtColor;
	
	/** Predefined widget user background / icon images. */
	public String bgFile;
	/**
	 * Clone and cleanup expect icon names ending in "_Dash.png", "_Dash1.png" or "_Dash2.png".
	 */
	public String iconFile;
	
	/**
	 * Clone this definition.
	 * @param ctx Context.
	 * @return Cloned definition with a new id.
	 */
	public DashWidgetDef clone(Context ctx) {
		DashWidgetDef def = new DashWidgetDef();
		def.wType = wType;
		// A separate map holding the same String values. params must not be null.
		def.params = (HashMap<String, String>) this.params.clone();
		def.iconRsc = iconRsc;
		def.invertIcon = invertIcon;
		def.bgColor = bgColor;
		def.txtColor = txtColor;
		
		// Unique id
		SecureRandom random = new SecureRandom();
		// Same format as page ids, at most 10 base-32 characters. It must exist before the files
		// below are copied under it.
		def.id = new BigInteger(48, random).toString(32);
		
		// Clone custom files
		if ( (bgFile != null) && (!bgFile.equalsIgnoreCase("")) ) {
			def.bgFile = IHUtils.cloneDashBackground(ctx, id, def.id);
		}
		if ( (iconFile != null) && (!iconFile.equalsIgnoreCase("")) ) {
			// Only these three suffixes are copied. Any other icon name leaves the clone's
			// iconFile null.
			if (iconFile.endsWith("_Dash.png"))
				def.iconFile = IHUtils.cloneFileWithSuffix(ctx, "_Dash.png", id, def.id);
			else if (iconFile.endsWith("_Dash1.png"))
				def.iconFile = IHUtils.cloneFileWithSuffix(ctx, "_Dash1.png", id, def.id);
			else if (iconFile.endsWith("_Dash2.png"))
				def.iconFile = IHUtils.cloneFileWithSuffix(ctx, "_Dash2.png", id, def.id);
		}
		
		return def;
	}
	
	/** 
	 * Get widget class.
	 * @return Widget class, null if not found.
	 */
	public Class<?> getWidgetClass() {
		try {
			// wType must be a simple class name inside the widgets package. An unknown name prints
			// the stack trace and returns null.
			return Class.forName("com.galnono.common.widgets." + wType);
		} catch (Exception e) {e.printStackTrace();}		
		return null;
	}
	
	/**
	 * Cleanup custom icon files for this widget.
	 * @param ctx Context.
	 */
	public void cleanIconFile(Context ctx) {
		// Tries all three possible icon names whatever iconFile holds. Names with no file just
		// fail to delete.
		cleanFile(ctx, id + "_Dash.png");
		cleanFile(ctx, id + "_Dash1.png");
		cleanFile(ctx, id + "_Dash2.png");
	}
	
	/**
	 * Clean widget custom background file.
	 * @param ctx Context.
	 */
	public void cleanBackgroundFile(Context ctx) {
		cleanFile(ctx, bgFile);
	}
	
	/**
	 * Internal file cleanup.
	 * @param ctx Context.
	 * @param filename File name.
	 */
	public void cleanFile(Context ctx, String filename) {
		// Null or empty names are ignored, so a widget without a background file deletes nothing.
		if ( (filename != null) && (!filename.equals("")) ) {
			try {
				File dir = IHUtils.getCustomIconsDir(ctx);
				// Backgrounds are also looked up in the custom icons directory.
				File file = new File(dir, filename);
				// The true or false result of the delete is logged, and no failure escapes this
				// method.
				IHUtils.logErrorMessage("DashWidgetDef", "Deleted custom file " + filename + " - " + file.delete());
			}
			catch (Exception e) {e.printStackTrace();}
		}

	}

}
