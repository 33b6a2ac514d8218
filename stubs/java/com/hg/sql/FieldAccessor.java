/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.talvezo.util.HgException;

/**
 * Reads and writes the names an expression cannot resolve itself (no column of the bound row, no
 * scope variable), such as P.x or A.obj.att; installed as {@link SqlValue#resolver}.
 */
public interface FieldAccessor {
	Object getValue(SqlSession session, SqlParams params, String name) throws HgException;

	void setValue(SqlSession session, SqlParams params, String name, Object value) throws HgException;
}
