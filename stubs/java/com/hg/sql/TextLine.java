/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

/**
 * The definition of one function parameter: its name (the key of the argument map) and its
 * java.sql.Types code; 9001 marks a RowSet argument.
 */
public class TextLine {
	public String name;

	public int type;

	public TextLine(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
