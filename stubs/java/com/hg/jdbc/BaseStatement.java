/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.jdbc), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jdbc;

import java.sql.*;

/**
 * A statement of an {@link AbstractConnection}: its queries are the connection's
 * {@link AbstractConnection#executeQuery}. Nothing else is offered (SQLFeatureNotSupportedException).
 */
public class BaseStatement implements Statement {
	protected AbstractConnection connection;

	private ResultSet resultSet;

	private boolean closed;

	public BaseStatement(AbstractConnection connection) {
		this.connection = connection;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return connection.executeQuery(sql);
	}

	/** Runs the query sql; its rows are then {@link #getResultSet}. */
	public boolean execute(String sql) throws SQLException {
		// Always returns true and keeps the rows for getResultSet; it reaches the connection only
		// through executeQuery, so any SQL the connection rejects fails there.
		resultSet = executeQuery(sql);
		return true;
	}

	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	public int getUpdateCount() throws SQLException {
		return -1;
	}

	/**
	 * Drops the kept rows without closing them, unlike JDBC, where moving to the next result
	 * closes the current ResultSet.
	 */
	public boolean getMoreResults() throws SQLException {
		resultSet = null;
		return false;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * Only sets the flag, unlike JDBC, where closing a Statement also closes its current
	 * ResultSet; here the kept rows stay open and executeQuery still runs afterwards, because
	 * nothing checks closed.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public int executeUpdate(String a0) throws SQLException { throw AbstractConnection.unsupported("executeUpdate"); }
	public int getMaxFieldSize() throws SQLException { throw AbstractConnection.unsupported("getMaxFieldSize"); }
	public void setMaxFieldSize(int a0) throws SQLException { throw AbstractConnection.unsupported("setMaxFieldSize"); }
	public int getMaxRows() throws SQLException { throw AbstractConnection.unsupported("getMaxRows"); }
	public void setMaxRows(int a0) throws SQLException { throw AbstractConnection.unsupported("setMaxRows"); }
	public void setEscapeProcessing(boolean a0) throws SQLException { throw AbstractConnection.unsupported("setEscapeProcessing"); }
	public int getQueryTimeout() throws SQLException { throw AbstractConnection.unsupported("getQueryTimeout"); }
	public void setQueryTimeout(int a0) throws SQLException { throw AbstractConnection.unsupported("setQueryTimeout"); }
	public void cancel() throws SQLException { throw AbstractConnection.unsupported("cancel"); }
	public void setCursorName(String a0) throws SQLException { throw AbstractConnection.unsupported("setCursorName"); }
	public void setFetchDirection(int a0) throws SQLException { throw AbstractConnection.unsupported("setFetchDirection"); }
	public int getFetchDirection() throws SQLException { throw AbstractConnection.unsupported("getFetchDirection"); }
	public void setFetchSize(int a0) throws SQLException { throw AbstractConnection.unsupported("setFetchSize"); }
	public int getFetchSize() throws SQLException { throw AbstractConnection.unsupported("getFetchSize"); }
	public int getResultSetConcurrency() throws SQLException { throw AbstractConnection.unsupported("getResultSetConcurrency"); }
	public int getResultSetType() throws SQLException { throw AbstractConnection.unsupported("getResultSetType"); }
	public void addBatch(String a0) throws SQLException { throw AbstractConnection.unsupported("addBatch"); }
	public void clearBatch() throws SQLException { throw AbstractConnection.unsupported("clearBatch"); }
	public int[] executeBatch() throws SQLException { throw AbstractConnection.unsupported("executeBatch"); }
	public boolean getMoreResults(int a0) throws SQLException { throw AbstractConnection.unsupported("getMoreResults"); }
	public ResultSet getGeneratedKeys() throws SQLException { throw AbstractConnection.unsupported("getGeneratedKeys"); }
	public int executeUpdate(String a0, int a1) throws SQLException { throw AbstractConnection.unsupported("executeUpdate"); }
	public int executeUpdate(String a0, int[] a1) throws SQLException { throw AbstractConnection.unsupported("executeUpdate"); }
	public int executeUpdate(String a0, String[] a1) throws SQLException { throw AbstractConnection.unsupported("executeUpdate"); }
	public boolean execute(String a0, int a1) throws SQLException { throw AbstractConnection.unsupported("execute"); }
	public boolean execute(String a0, int[] a1) throws SQLException { throw AbstractConnection.unsupported("execute"); }
	public boolean execute(String a0, String[] a1) throws SQLException { throw AbstractConnection.unsupported("execute"); }
	public int getResultSetHoldability() throws SQLException { throw AbstractConnection.unsupported("getResultSetHoldability"); }
	public void setPoolable(boolean a0) throws SQLException { throw AbstractConnection.unsupported("setPoolable"); }
	public boolean isPoolable() throws SQLException { throw AbstractConnection.unsupported("isPoolable"); }
	public void closeOnCompletion() throws SQLException { throw AbstractConnection.unsupported("closeOnCompletion"); }
	public boolean isCloseOnCompletion() throws SQLException { throw AbstractConnection.unsupported("isCloseOnCompletion"); }
}
