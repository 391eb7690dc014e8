package com.galnono.common.connectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a parameter map to a JavaScript connector as a plain JS object: each key is a property
 * (params.name or params["name"]), for..in lists the keys, and properties the script sets or
 * deletes change the map. A nested map is shown the same way.
 */
public class MapScriptable implements Scriptable {
	private final Map<String, Object> map;
	private Scriptable prototype = null;
	private Scriptable parent = null;

	@SuppressWarnings("unchecked")
	public MapScriptable(HashMap<String, ?> map) {
		this.map = (map != null) ? (Map<String, Object>) map : new HashMap<String, Object>();
	}

	@Override
	public String getClassName() {
		return "Object";
	}

	@Override
	public Object get(String name, Scriptable start) {
		if (!map.containsKey(name))
			return NOT_FOUND;
		return toJs(map.get(name));
	}

	@Override
	public Object get(int index, Scriptable start) {
		return get(String.valueOf(index), start);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return map.containsKey(name);
	}

	@Override
	public boolean has(int index, Scriptable start) {
		return map.containsKey(String.valueOf(index));
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		map.put(name, value);
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		map.put(String.valueOf(index), value);
	}

	@Override
	public void delete(String name) {
		map.remove(name);
	}

	@Override
	public void delete(int index) {
		map.remove(String.valueOf(index));
	}

	@Override
	public Scriptable getPrototype() {
		return prototype;
	}

	@Override
	public void setPrototype(Scriptable prototype) {
		this.prototype = prototype;
	}

	@Override
	public Scriptable getParentScope() {
		return parent;
	}

	@Override
	public void setParentScope(Scriptable parent) {
		this.parent = parent;
	}

	@Override
	public Object[] getIds() {
		return map.keySet().toArray();
	}

	@Override
	public Object getDefaultValue(Class<?> hint) {
		if (hint == null || hint == String.class)
			return "[object Object]";
		if (hint == Boolean.class || hint == Boolean.TYPE)
			return Boolean.TRUE;
		return Double.NaN;
	}

	@Override
	public boolean hasInstance(Scriptable instance) {
		return false;
	}

	/**
	 * Strings, numbers, booleans and JS objects go to the script as they are; other Java objects
	 * are wrapped by the current Rhino context.
	 */
	@SuppressWarnings("unchecked")
	private Object toJs(Object value) {
		if (value instanceof HashMap) {
			MapScriptable nested = new MapScriptable((HashMap<String, ?>) value);
			nested.setParentScope(parent);
			return nested;
		}
		if (value == null || value instanceof String || value instanceof Number
				|| value instanceof Boolean || value instanceof Scriptable)
			return value;
		return Context.javaToJS(value, parent != null ? parent : this);
	}
}
