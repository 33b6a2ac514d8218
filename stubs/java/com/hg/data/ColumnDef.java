/*
 * A small working replacement of the maker's data library (com.hg.data), which no package
 * registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A column of a table kept in XML: a {@link Field} with alternative names (aliases) keyed by
 * purpose.
 */
public class ColumnDef extends Field {
	public Map aliases = new HashMap();

	public ColumnDef(String name) {
		super(name);
	}

	public ColumnDef(String name, int type) {
		super(name, type);
	}
}
