package com.talvezo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a request, by name.
 */
public class RequestParams {
	private final Map map = new HashMap();

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	/**
	 * The value of name as text, "" when absent.
	 */
	public String getString(String name) {
		Object v = map.get(name);
		return v == null ? "" : v.toString();
	}

	/**
	 * The parameters as a map; changes to it change this object.
	 */
	public Map toMap() {
		return map;
	}
}
