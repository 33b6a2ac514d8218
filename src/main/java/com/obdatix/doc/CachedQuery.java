/*
 * Keeps a title and two strings for an XDoc, passes the strings to the document's getRowSet, and
 * keeps the RowSet it returns. Each setter and clearCache drops the kept rows, so the next fetch
 * queries again.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;
import com.hg.sql.SqlSession;

public class CachedQuery {
	public XDoc doc;
	public String title;
	private String query;
	private String params;
	private RowSet cachedRows;

	public CachedQuery(XDoc doc, String title, String query, String params) {
		this.doc = doc;

		this.title = title;
		this.query = query;
		this.params = params;
	}

	public String toString() {
		return title;
	}

	/** The connection name the query runs on ("" = the document's own session). */
	public String getConn() {
		return query;
	}

	/** The SQL text. */
	public String getSql() {
		return params;
	}

	/** Changes the data set in place and drops the cached rows. */
	public void set(String title, String conn, String sql) {
		this.title = title;
		this.query = conn;
		this.params = sql;
		cachedRows = null;
	}

	/**
	 * With b true the query always runs again. Otherwise the first call queries and later calls
	 * return the same RowSet object. If getRowSet returns null, nothing is kept and the next call
	 * queries again.
	 */
	public RowSet fetchRows(SqlSession dbc, boolean b) throws HgException {
		if (b || cachedRows == null) {
			cachedRows = doc.getRowSet(dbc, query, params);
		}
		return cachedRows;
	}

	public void clearCache() {
		cachedRows = null;
	}

	public RowSet getRows(SqlSession dbc) throws HgException {
		return fetchRows(dbc, false);
	}

	public String getParams() {
		return params;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
		cachedRows = null;
	}

	public void setParams(String params) {
		this.params = params;
		cachedRows = null;
	}
}
