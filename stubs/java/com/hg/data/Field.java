/*
 * A small working replacement of the maker's data library (com.hg.data), which no package
 * registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.data;

/**
 * A column of a {@link RowSet}: its name and its java.sql.Types code.
 */
public class Field {
	public String name;

	/** A java.sql.Types code. */
	public int type;

	public Field() {
		this(null, java.sql.Types.VARCHAR);
	}

	public Field(String name) {
		this(name, java.sql.Types.VARCHAR);
	}

	public Field(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * The name after the last '.', e.g. "T.NAME" gives "NAME".
	 */
	public String getShortName() {
		if (name == null) {
			return "";
		}
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
