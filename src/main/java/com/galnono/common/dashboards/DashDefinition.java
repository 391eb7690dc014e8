/*
 * Pairs a DashStaticDef, which holds a page's stored name, class name, id, index, background color
 * and background file, with the page Class resolved at runtime. Setters write through to the
 * static def and do nothing when none is set. Getters read it directly, so they need one.
 * setStaticDef resolves the Class from the stored simple name inside the pages package. The
 * name-and-class constructor goes the other way: it stores the class's simple name and a fresh
 * random id.
 */
package com.galnono.common.dashboards;

import android.content.Context;

import com.galnono.common.IHUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Model for a dashboard, containing static properties and also runtime properties.
 *
 */
public class DashDefinition {
	private DashStaticDef staticDef;

	/**
	 * Set by setStaticDef or the name-and-class constructor; a failed lookup leaves it unchanged,
	 * and it stays null with the no-arg constructor.
	 */
	public Class<?> dashClass;
	
	public DashDefinition() {
	}
	
	public DashDefinition(DashStaticDef staticDef) {
		setStaticDef(staticDef);
	}
	
	public DashDefinition(String name, Class<?> dashClass) {
		staticDef = new DashStaticDef();
		staticDef.name = name;
		staticDef.cls = dashClass.getSimpleName();
		SecureRandom random = new SecureRandom();
		// A random 48-bit number written in base 32 gives an id of at most 10 characters, since 48
		// bits need ceil(48/5) = 10 base-32 digits.
		staticDef.id = new BigInteger(48, random).toString(32);
		
		this.dashClass = dashClass;
	}
	
	public DashStaticDef getStaticDef() {
		return staticDef;
	}

	/**
	 * Copies the static def through DashStaticDef.clone, then resolves the class again through
	 * setStaticDef; the lookup's result is not checked here.
	 */
	public DashDefinition cloneDef(Context context) {
		DashStaticDef clone = staticDef.clone(context);
		return new DashDefinition(clone);
	}

	// Setters
	public void setIndex(int index) {
		if (staticDef != null) {
			staticDef.index = index;
		}
	}
	
	public void setBgColor(Integer bgColor) {
		if (staticDef != null) {
			staticDef.bgColor=bgColor;
		}
	}
	
	public void setName(String name) {
		if (staticDef != null) {
			staticDef.name = name;
		}
	}
	
	/**
	 * Returns false when no class of that name exists in the pages package, or when the argument
	 * is null, because the resulting exception is caught; the field is replaced in either case.
	 */
	public boolean setStaticDef(DashStaticDef staticDef) {
		this.staticDef = staticDef;
		
		boolean result = true;
		
		try {
			dashClass = Class.forName("com.galnono.common.dashboards.pages." + this.staticDef.cls);
		} catch (Exception e) {
			IHUtils.logErrorMessage("IH_DashDef", "Could not configure Dash");
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	// Getters
	public String getName() {
		return staticDef.name;
	}
	
	public void deleteBgFile(Context context) {
		// The background file is a name relative to the custom icons directory, and null or ""
		// means there is none. The delete result is only logged, and exceptions are swallowed.
		if (getBgFile() != null && !getBgFile().equals("")) {
			try {
				File imageFile = new File(IHUtils.getCustomIconsDir(context), getBgFile());
				boolean result = imageFile.delete();
				IHUtils.logErrorMessage("DashDefinition", "Deleted custom file " + getBgFile() + " - "+result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setBgFile(String filePath) {
		if (staticDef != null) {
			staticDef.bgFile = filePath;
		}
	}
	
	public String getId() {
		return staticDef.id;
	}
	
	public Integer getBgColor() {
		return staticDef.bgColor;
	}
	
	public String getBgFile() {
		return staticDef.bgFile;
	}
	
	public int getIndex() {
		return staticDef.index;
	}
}
