package com.galnono.common.connectors.zipabox;

import java.util.Map;

/**
 * Each field is filled by name from a REST payload. id is set afterwards from the owning map's key
 * by ZpDefinitions.
 */
public class ClusterEndpointRest {
	public String id;
	
	public String name;
	
	public Boolean offline;
	
	public String endpoint;
	
	public String description;
	
	public String iconType;
	
	public int room;
	
	public String uuid;
	
	public String uiType;
	
	public Map<String, AttributeRest> attributes;
	
	/**
	 * Retrieve attribute from endpoint by name (case insensitive).
	 * @param name Attribute name.
	 * @return Attribute if found, null if not.
	 */
	public AttributeRest getAttributeByName(String name) {
		// A null or empty attribute map gives null instead of throwing.
		if (attributes == null || attributes.size() <= 0) {
			return null;
		}
		for (AttributeRest attrRest : attributes.values()) {
			// Case is ignored. The first match in the map's iteration order wins when names differ
			// only by case.
			if (attrRest.name.equalsIgnoreCase(name)) {
				return attrRest;
			}
		}
		return null;
	}
}
