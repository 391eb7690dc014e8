/*
 * Simple XML gathers the inline scene children of lightscenes into a list, skips unknown elements,
 * and treats scenes as optional.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The lightscenes element of the configuration.
 */
@Root(name="lightscenes", strict=false)
public class LMScenes 
{
		@ElementList(entry="scene", inline=true, required=false)
		public List<LMScene> scenes;
}
