package com.galnono.common.connectors;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ast.ScriptNode;

// Converts JS value objects to java objects.
//NativeObject->HashMap
//NativeArray->ArrayList
//Cast CharSequence to String
//Date->Date
public class ConvertJsValueForJava {

	private static final String TYPE_DATE = "Date";

	/**
	 * True when every id is an Integer, including when there are no ids, so an empty JS array
	 * becomes an empty ArrayList.
	 */
	private static boolean isArray(Object[] ids) {
		for (Object id : ids)
			if (!(id instanceof Integer))
				return false;
		return true;
	}

	/**
	 * Convert one JS value as a Java value. Applied recursively (if applicable)
	 * Number -> Number AssociativeArray ->
	 * -ArrayList<Object> or HashMap<Object,Object> depending on content.
	 */
	public static final Object convertValueForJava(Object value) {
		// Null input returns null.
		Object result = null;

		if (null != value) {
			if (value instanceof ScriptNode) {
				// AST nodes are passed through unchanged
				result = value;
			} else if (value instanceof Scriptable) {
				final Scriptable scriptable = (Scriptable) value;
				// Dates are recognised by JS class name and checked before the array test.
				if (value instanceof IdScriptableObject
						&& TYPE_DATE
								.equals(((IdScriptableObject) value)
										.getClassName())) {
					result = Context.jsToJava(value, Date.class);
				} else if (value instanceof NativeArray) {
					// JS Array object
					final Object[] ids = scriptable.getIds();
					if (isArray(ids)) {
						final ArrayList<Object> array = new ArrayList<Object>(
								ids.length);
						final int len = ids.length;
						Object id;
						// Items are appended in getIds order. The id is used only to read each
						// item, not as its list position, so ids 0 and 5 give a two-element list.
						for (int i = 0; i < len; i++) {
							id = ids[i];
							if (id instanceof Integer) {
								final int index = ((Integer) id).intValue();
								final Object item = scriptable.get(index,
										scriptable);
								array.add(convertValueForJava(item));
							}
						}
						result = array;
					} else {
						// Mixed ids, such as an array with an extra named property, give a map.
						// Keys are converted too, so 0 stays an Integer and "x" a String. Every
						// item is read by its index, or by name for a non-integer id.
						Object id;
						final HashMap<Object, Object> map = new HashMap<Object, Object>(
								ids.length);
						for (int len = ids.length, i = 0; i < len; i++) {
							id = ids[i];
							final Object item = id instanceof Integer
									? scriptable.get(((Integer) id).intValue(), scriptable)
									: scriptable.get(id.toString(), scriptable);
							map.put(convertValueForJava(id), convertValueForJava(item));
						}
						result = map;
					}
				} else {
					final Object[] ids = scriptable.getIds();
					// HashMap does not keep the JS property order.
					final Map<String, Object> map = new HashMap<String, Object>(
							ids.length);
					Object id;
					// non-string ids are skipped
					for (int len = ids.length, i = 0; i < len; i++) {
						id = ids[i];
						if (id instanceof String) {
							final String key = (String) id;
							final Object item = scriptable.get(key, scriptable);
							map.put(key, convertValueForJava(item));
						}
					}
					result = map;
				}
			} else {
				// Any Java array, primitive ones included, becomes an ArrayList. Array.get boxes
				// primitive elements, and each element is converted recursively.
				if (value.getClass().isArray()) {
					final int len = Array.getLength(value);
					final ArrayList<Object> array = new ArrayList<Object>(len);
					for (int i = 0; i < len; i++) {
						final Object item = Array.get(value, i);
						final Object itemJava = convertValueForJava(item);
						array.add(itemJava);
					}
					result = array;
				} else {
					if (value instanceof Number) {
						result = value;
					} else if (value instanceof CharSequence) {
						// Any CharSequence is returned as a String holding its current text.
						result = value.toString();
					} else {
						result = value;
					}
				}
			}
		}// null
		return result;
	}
}
