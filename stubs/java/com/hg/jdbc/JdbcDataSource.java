/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.jdbc), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jdbc;

import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An engine session seen as a read-only JDBC connection: queries run through
 * {@link SqlSession#query}; closing it closes the session.
 */
public class JdbcDataSource extends AbstractConnection {
	private final SqlSession session;

	public JdbcDataSource(SqlSession session) {
		this.session = session;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			return new RowSetResultSet(session.query(sql));
		} catch (HgException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void close() throws SQLException {
		super.close();
		session.close();
	}
}
