/*
 * Base for service-type devices that keeps an ordered list of graph dimensions. Adding one marks
 * the device as graphable, and the getters pick out the generic dimensions or a main one from that
 * list.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.graph.GraphDimension;

import java.util.ArrayList;
import java.util.List;

public abstract class AServiceData extends IHDevice
{
	private boolean graphable = false;
	private List<GraphDimension> graphDimensions = new ArrayList<GraphDimension>();
	
	public AServiceData(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SERVICE);
	}
	
	public void addGraphDimension(GraphDimension dim)
	{
		// graphable is never reset, so removing entries from the list returned by
		// getGraphDimensions leaves it true.
		graphable = true;
		if(graphDimensions != null)
			graphDimensions.add(dim);
	}
	
	public List<GraphDimension> getGenericGraphDimensions()
	{
		List<GraphDimension> dims = null;
		// Returns null when there are no dimensions, and an empty list when none has graph type
		// GENERIC_GRAPH.
		if(graphDimensions != null && !graphDimensions.isEmpty())
		{
			dims = new ArrayList<GraphDimension>();
			for(GraphDimension gDim : graphDimensions)
			{
				if(gDim.getGraphType() == GraphDimension.GENERIC_GRAPH)
					dims.add(gDim);
			}
		}
		
		return dims;
	}
	
	public List<GraphDimension> getGraphDimensions()
	{
		return graphDimensions;
	}
	
	public GraphDimension getMainGraphDimension()
	{
		// Returns the first dimension marked main, or the first one added when none is marked;
		// returns null when the list is empty.
		GraphDimension dim = null;
		
		if(graphDimensions != null && graphDimensions.size() > 0)
		{
			for(GraphDimension gd : graphDimensions)
			{
				if(gd.isMain())
				{
					dim = gd;
					break;
				}
			}
			
			if(dim == null)
				dim = graphDimensions.get(0);
		}
		
		return dim;
	}
	
	public boolean isGraphable()
	{
		return graphable;
	}
}
