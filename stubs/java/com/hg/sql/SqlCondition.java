/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;

/**
 * A condition: an expression of {@link SqlValue} read as true or false (a Boolean, a non-zero
 * number or the text "true").
 */
public class SqlCondition {
	private final SqlValue value;

	public SqlCondition(SqlParams params, String cond) throws HgException {
		value = new SqlValue(params, cond);
	}

	public boolean test(SqlSession session) throws HgException {
		value.eval(session);
		return SqlValue.truth(value.value);
	}

	/** The condition on the row at index of set. */
	boolean test(SqlSession session, RowSet set, int index) throws HgException {
		return SqlValue.truth(value.eval(session, set, index));
	}
}
