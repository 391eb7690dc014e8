package com.galnono.common.connectors.zipabox;

/**
 * Tie between an app device and one attribute of a box endpoint: the endpoint (cluster) uuid, the
 * attribute number (-1 when the attribute is addressed by name) and the attribute name.
 */
public class ZpLink {
	private final String clusterId;
	
	private final int attrId;
	
	private final String attrName;
	
	public ZpLink(String clusterId, int attrId, String attrName) {
		this.clusterId = clusterId;
		this.attrId = attrId;
		this.attrName = attrName;
	}
	
	public String getClusterId() {
		return clusterId;
	}
	
	public int getAttrId() {
		return attrId;
	}
	
	public String getAttrName() {
		return attrName;
	}
}
