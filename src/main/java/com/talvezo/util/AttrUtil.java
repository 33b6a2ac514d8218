package com.talvezo.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Typed reads of attribute and option maps: a missing entry gives the default, values are
 * converted leniently by NumberParser.
 */
public class AttrUtil {

	/**
	 * The value as text, "" when absent.
	 */
	public static String getString(Map map, Object key) {
		return getString(map, key, "");
	}

	/**
	 * The value as text, def when absent (null).
	 */
	public static String getString(Map map, Object key, String def) {
		Object v = map == null ? null : map.get(key);
		return v == null ? def : v.toString();
	}

	public static int getInt(Map map, Object key, int def) {
		return NumberParser.parseInt(map == null ? null : map.get(key), def);
	}

	public static double getDouble(Map map, Object key, double def) {
		return NumberParser.parseDouble(map == null ? null : map.get(key), def);
	}

	public static boolean getBoolean(Map map, Object key, boolean def) {
		return NumberParser.parseBoolean(map == null ? null : map.get(key), def);
	}

	/**
	 * The key of the map that equals key ignoring case; key itself when there is none.
	 */
	public static String resolveKey(Map map, String key) {
		if (map == null || map.containsKey(key)) {
			return key;
		}
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
				return (String) k;
			}
		}
		return key;
	}
}
