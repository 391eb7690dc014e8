/*
 * Root for the SQServiceConfig document, which collects service children inline. The list is null
 * when the document has none.
 */
package com.galnono.common.connectors.sqblaster;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SQServiceConfig", strict=false)
public class SQServices {
	@ElementList(inline=true, required=false)
	public List<SQService> sqservices;
}
