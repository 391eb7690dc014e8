package com.galnono.common.connectors.zipabox;

import java.util.ArrayList;

/**
 * Container class for ZpLink list.
 */
@SuppressWarnings("serial")
public class ZpLinks extends ArrayList<ZpLink>{

	/**
	 * Retrieve link by attribute name (exact search).
	 * @param attrName Name of attribute to search.
	 * @return Value if found, null if not.
	 */
	public ZpLink getLinkByAttrName(String attrName) {
		// Case is ignored. The first match in list order is returned, and an empty list gives
		// null.
		if (size() > 0) {
			for (ZpLink link : this) {
				if (link.getAttrName().equalsIgnoreCase(attrName)) {
					return link;
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieve link by attribute name (exact match first, then name suffix match).
	 * @param attrName Name of attribute to search.
	 * @return Value if found, null if not.
	 */
	public ZpLink getLinkByAttrNameEnd(String attrName) {
		if (size() > 0) {
			ZpLink retLink = null;
			// First pass, search for exact match
			for (ZpLink link : this) {
				if (link.getAttrName().equalsIgnoreCase(attrName)) {
					retLink = link;
					break;
				}
			}
			// Last pass, search for a name ending with "_" + attrName
			if (retLink == null) {
				for (ZpLink link : this) {
					// The suffix test is case sensitive, unlike the first pass. For example "temp"
					// matches "sensor_temp" but not "sensor_Temp" or "sensortemp".
					if (link.getAttrName().endsWith("_" + attrName)) {
						retLink = link;
						break;
					}
				}
			}
			return retLink;
		}
		return null;
	}
}
