/*
 * Lets an XDoc serve as a ConnectionSource: each key is resolved through the document's getConn
 * with the session given at construction, and closing is passed to the document.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;
import com.hg.sql.SqlSession;
import com.hg.vdb.ConnectionSource;

import java.sql.Connection;

public class DocConnectionSource extends ConnectionSource {
	private XDoc doc;
	private SqlSession dbConfig;

	public DocConnectionSource(SqlSession dbc, XDoc doc) {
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
