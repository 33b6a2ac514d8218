/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The variables of an expression scope (PAGENO, PAGECOUNT, HEADING, XDOC, ...), read by name
 * from expressions; names not found here are looked up in the parent scope.
 */
public class SqlParams {
	public Map values = new HashMap();

	private final SqlParams parent;

	public SqlParams(SqlParams parent) {
		this.parent = parent;
	}

	/**
	 * The value of the variable name (ignoring case), or null.
	 */
	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) {
				return e.getValue();
			}
		}
		return parent == null ? null : parent.get(name);
	}
}
