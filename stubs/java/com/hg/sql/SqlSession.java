/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.vdb.SourceHolder;
import com.talvezo.util.HgException;

import java.util.HashMap;
import java.util.Map;

/**
 * A session of the engine (made by {@link com.hg.vdb.DbManager#connect}). It runs queries over the
 * tables that the registered functions yield (see {@link SqlValue}) and holds the session's
 * named values in attributes, which those functions read (the current document, the heading
 * state, ...).
 */
public class SqlSession {
	public Map attributes = new HashMap();

	/** The result of the last {@link #execute}. */
	public Object result;

	/** A {@link SourceHolder} giving the named connections of the session's document, or null. */
	public Object connSource;

	public RowSet query(String sql) throws HgException {
		return SqlValue.query(this, null, sql);
	}

	/**
	 * Runs the statement sql with the scope params and keeps its result (a RowSet) in result.
	 * The statements are the queries of {@link #query}.
	 */
	public void execute(String sql, SqlParams params) throws HgException {
		result = SqlValue.query(this, params, sql);
	}

	/**
	 * Nothing to do: the session changes no stored data, so it has no transaction to commit.
	 */
	public void setAutoCommit(boolean autoCommit) {
	}

	/**
	 * Closes the connections the connection source opened.
	 */
	public void close() {
		if (connSource instanceof SourceHolder && ((SourceHolder) connSource).source != null) {
			((SourceHolder) connSource).source.closeConnection();
		}
	}
}
