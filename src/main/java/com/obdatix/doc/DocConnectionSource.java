package com.obdatix.doc;

import com.talvezo.util.HgException;
import com.hg.sql.QueryParams;
import com.hg.vdb.ConnectionSource;

import java.sql.Connection;

/**
 * The connection key is resolved through doc with the dbConfig fixed at construction. Closing
 * delegates to doc regardless of key.
 */
public class DocConnectionSource extends ConnectionSource {
	private XDoc doc;
	private QueryParams dbConfig;

	public DocConnectionSource(QueryParams dbc, XDoc doc) {
		this.doc = doc;
		dbConfig = dbc;
	}

	public Connection getConnection(String key) throws HgException {
		return doc.getConn(dbConfig, key).getConnection();
	}

	public void closeConnection() {
		doc.closeConn();
	}
}
