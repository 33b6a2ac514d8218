/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions expressions can call beyond the built-in ones: upper-case name to the name of a
 * {@link Function} class, which is made anew for each call. Names are matched ignoring case.
 */
public class FuncRegistry {
	public static Map funcClasses = new HashMap();

	/**
	 * A new instance of the function registered as name, or null when none is.
	 */
	static Function create(String name) throws HgException {
		String cls = (String) funcClasses.get(name.toUpperCase());
		if (cls == null) {
			return null;
		}
		try {
			return (Function) Class.forName(cls).newInstance();
		} catch (Exception e) {
			throw new HgException("function " + name + " (" + cls + "): " + e, e);
		}
	}
}
