package com.galnono.common.devices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.graph.GraphDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds two unit maps keyed by unit code: defaults as registered by addUnit, and current units,
 * which may be loaded from preferences or edited.
 */
public abstract class ADevSensor extends IHDevice
{
	private boolean graphable = false;
	private List<GraphDimension> graphDimensions = new ArrayList<GraphDimension>();
	private HashMap<Integer, Unit> defaultUnits = new HashMap<Integer, Unit>();
	private HashMap<Integer, Unit> units = new HashMap<Integer, Unit>();
	
	public ADevSensor(IHConnector conn, String uid)
	{
		super(conn, uid);
		setType(DEVTYPE_SENSOR);
	}
	
	/**
	 * getUnit never returns null, so this check always passes. For an unregistered code, the
	 * fallback Unit is edited and stored under unitCode.
	 */
	private void updateUnit(int unitCode, String unit, String formula, boolean fromUser)
	{
		Unit curUnit = getUnit(unitCode);
		/* The unit should always exist if we are to update it */
		if(curUnit != null)
		{
			curUnit.setValue(unit);
			curUnit.setFormula(formula);
			units.put(unitCode, curUnit);
			
			if(fromUser)
			{
				// Stored as "unit=<value>##IHSPLIT##formula=<formula>" under
				// "<uniqueId>_UNIT_<code>", with null saved as empty. For example, "ppm" with no
				// formula becomes "unit=ppm##IHSPLIT##formula=".
				SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext()).edit();
				StringBuffer sb = new StringBuffer();
				sb.append("unit=");
				sb.append(unit != null ? unit : "");
				sb.append("##IHSPLIT##formula=");
				sb.append(formula != null ? formula : "");
				spe.putString(this.getUniqueId()+"_UNIT_"+unitCode, sb.toString());
				spe.commit();
			}
			
			// Runs last so subclasses convert their raw values with the unit just set.
			recomputeValues();
		}
	}
	
	public void addGraphDimension(GraphDimension dim)
	{
		graphable = true;
		if(graphDimensions != null)
			graphDimensions.add(dim);
	}
	
	public void addUnit(int unitCode)
	{
		// resetUnit reads this entry, so addUnit must run for a code before resetUnit is called on
		// it.
		defaultUnits.put(unitCode, new Unit(unitCode)); /* Keep the default unit in a separate hash */
		
		/* Load unit values from preferences */
		Unit loadedUnit = new Unit(unitCode);
		SharedPreferences spe = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
		String savedUnit = spe.getString(this.getUniqueId()+"_UNIT_"+unitCode, null);
		if(savedUnit != null)
		{
			/* Do a retro-compatible parse: "old way" => simple value string. New way => "unit=value##IHSPLIT##formula=value" */
			if(!savedUnit.startsWith("unit="))
			{
				loadedUnit.setValue(savedUnit);
			}
			else
			{
				// In the new format, part 0 holds the unit and part 1 the formula. An old-format
				// string keeps the Unit's own default formula.
				String[] unitParts = savedUnit.split("##IHSPLIT##");
				loadedUnit.setValue(unitParts[0].replace("unit=", ""));
				loadedUnit.setFormula(unitParts[1].replace("formula=", ""));
			}
		}
		// Replaces any current unit for this code, so calling this again reloads from preferences.
		units.put(loadedUnit.getCode(), loadedUnit);
	}
	
	public List<GraphDimension> getGenericGraphDimensions()
	{
		List<GraphDimension> dims = null;
		// Returns null when there are no dimensions at all, and an empty list when none has graph
		// type GENERIC_GRAPH.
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
	
	/**
	 * Returns the first dimension marked main, otherwise the first added, otherwise null.
	 */
	public GraphDimension getMainGraphDimension()
	{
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
	
	/**
	 * Get associated Unit object to unit code
	 * @param unitCode Unit code (Constant defined in Unit.java class)
	 * @return Device Unit Object
	 */
	public Unit getUnit(int unitCode)
	{
		// An unknown code gets a new DATA_TYPE_UNKNOWN Unit that is not stored, so edits made to it are lost.
		Unit u = units.get(unitCode);
		if(u != null)
			return u;
		else
			return new Unit(Unit.DATA_TYPE_UNKNOWN);
	}
	
	public List<Unit> getUnits()
	{
		// A new list, so callers cannot alter the map. The Unit objects are still shared.
		List<Unit> unitList = new ArrayList<Unit>(units.values());
		
		return unitList;
	}
	
	/**
	 * Get associated value string to unit object
	 * @param u Device unit object
	 * @return Associated value
	 */
	public abstract String getValueOfUnit(Unit u);
	
	public boolean isGraphable()
	{
		return graphable;
	}
	
	/**
	 * Called after every unit change. Subclasses reapply conversion here.
	 */
	protected void recomputeValues()
	{
		/* Override in children if needed */
	}
	
	public void removeUnit(int unitCode)
	{
		defaultUnits.remove(unitCode);
		units.remove(unitCode);
	}
	
	/**
	 * Reset unit to default provided from Sensor interface
	 * @param unitCode Unit Code [Unit.*]
	 */
	public void resetUnit(int unitCode)
	{
		SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext()).edit();
		spe.remove(this.getUniqueId()+"_UNIT_"+unitCode);
		spe.commit();
		// Cloned so that later edits to the current unit leave the stored default untouched.
		Unit defUnit = defaultUnits.get(unitCode).clone();
		units.put(unitCode, defUnit);
		
		recomputeValues(); /* Recompute values to reflect unit change */
	}
	
	/**
	 * Update unit from a value in the Box Sensor interface
	 * This will be taken into account only if there is no user-modified value stored in sharedpreferences
	 * 
	 * @param unitCode Unit Code [Unit.*]
	 * @param unit Default value
	 */
	public void updateUnitFromBox(int unitCode, String unit)
	{
		updateUnitFromBox(unitCode, unit, null);
	}
	
	/**
	 * Update unit from a value in the Box Sensor interface
	 * This will be taken into account only if there is no user-modified value stored in sharedpreferences
	 * 
	 * @param unitCode Unit Code [Unit.*]
	 * @param unit Default value
	 * @param formula Default formula
	 */
	public void updateUnitFromBox(int unitCode, String unit, String formula)
	{
		/* See if the unit value has been updated by the user before applying */
		SharedPreferences spe = PreferenceManager.getDefaultSharedPreferences(mIHm.getContext());
		// Any stored user value, even an empty one, blocks box updates until resetUnit removes it.
		String userUnit = spe.getString(this.getUniqueId()+"_UNIT_"+unitCode, null);
		if(userUnit == null)
		{
			updateUnit(unitCode, unit, formula, false);
		}
	}
	
	/**
	 * Update unit based on user value automatically saves it.
	 * 
	 * @param unitCode Unit Code [Unit.*]
	 * @param unit Unit to associate to interface
	 * @param formula Conversion formula to apply
	 */
	public void updateUnitFromUser(int unitCode, String unit, String formula)
	{
		updateUnit(unitCode, unit, formula, true);
	}
}
