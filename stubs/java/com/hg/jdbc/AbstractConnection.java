/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.jdbc), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jdbc;

import java.sql.*;

/**
 * A read-only JDBC connection whose queries a subclass answers in {@link #executeQuery}, through
 * statements ({@link BaseStatement}) and metadata ({@link BaseMetaData}) that pass them on. It
 * has no transactions: commit and rollback have nothing to do. The other JDBC operations are not
 * offered and throw SQLFeatureNotSupportedException.
 */
public abstract class AbstractConnection implements Connection {
	private boolean closed;

	/** The rows that sql selects. */
	public abstract ResultSet executeQuery(String sql) throws SQLException;

	static SQLException unsupported(String what) {
		return new SQLFeatureNotSupportedException(what + " is not offered by this connection");
	}

	public Statement createStatement() throws SQLException {
		return new BaseStatement(this);
	}

	/**
	 * Both arguments are ignored, so asking for a scrollable or updatable type still gives the
	 * plain forward-only, read-only statement with no error or warning. The JDBC contract instead
	 * asks a connection to honour the type, downgrade it with a warning, or throw
	 * SQLFeatureNotSupportedException.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new BaseMetaData(this);
	}

	/**
	 * Only the flag changes, so createStatement, getMetaData and the others still work after
	 * close. A JDBC connection throws SQLException from most methods once it is closed.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isReadOnly() throws SQLException {
		return true;
	}

	public boolean getAutoCommit() throws SQLException {
		return true;
	}

	/**
	 * Nothing happens here or in rollback, although getAutoCommit always answers true. Under the
	 * JDBC contract, commit and rollback throw SQLException in auto-commit mode.
	 */
	public void commit() throws SQLException {
	}

	public void rollback() throws SQLException {
	}

	public int getTransactionIsolation() throws SQLException {
		return TRANSACTION_NONE;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public PreparedStatement prepareStatement(String a0) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public CallableStatement prepareCall(String a0) throws SQLException { throw AbstractConnection.unsupported("prepareCall"); }
	public String nativeSQL(String a0) throws SQLException { throw AbstractConnection.unsupported("nativeSQL"); }
	public void setAutoCommit(boolean a0) throws SQLException { throw AbstractConnection.unsupported("setAutoCommit"); }
	public void setReadOnly(boolean a0) throws SQLException { throw AbstractConnection.unsupported("setReadOnly"); }
	public void setCatalog(String a0) throws SQLException { throw AbstractConnection.unsupported("setCatalog"); }
	public String getCatalog() throws SQLException { throw AbstractConnection.unsupported("getCatalog"); }
	public void setTransactionIsolation(int a0) throws SQLException { throw AbstractConnection.unsupported("setTransactionIsolation"); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw AbstractConnection.unsupported("prepareCall"); }
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { throw AbstractConnection.unsupported("getTypeMap"); }
	public void setTypeMap(java.util.Map<String, Class<?>> a0) throws SQLException { throw AbstractConnection.unsupported("setTypeMap"); }
	public void setHoldability(int a0) throws SQLException { throw AbstractConnection.unsupported("setHoldability"); }
	public int getHoldability() throws SQLException { throw AbstractConnection.unsupported("getHoldability"); }
	public Savepoint setSavepoint() throws SQLException { throw AbstractConnection.unsupported("setSavepoint"); }
	public Savepoint setSavepoint(String a0) throws SQLException { throw AbstractConnection.unsupported("setSavepoint"); }
	public void rollback(Savepoint a0) throws SQLException { throw AbstractConnection.unsupported("rollback"); }
	public void releaseSavepoint(Savepoint a0) throws SQLException { throw AbstractConnection.unsupported("releaseSavepoint"); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw AbstractConnection.unsupported("createStatement"); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw AbstractConnection.unsupported("prepareCall"); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw AbstractConnection.unsupported("prepareStatement"); }
	public Clob createClob() throws SQLException { throw AbstractConnection.unsupported("createClob"); }
	public Blob createBlob() throws SQLException { throw AbstractConnection.unsupported("createBlob"); }
	public NClob createNClob() throws SQLException { throw AbstractConnection.unsupported("createNClob"); }
	public SQLXML createSQLXML() throws SQLException { throw AbstractConnection.unsupported("createSQLXML"); }
	/**
	 * Always throws here. JDBC's isValid throws only for a negative timeout; otherwise it answers
	 * whether the connection is still usable.
	 */
	public boolean isValid(int a0) throws SQLException { throw AbstractConnection.unsupported("isValid"); }
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setClientInfo(java.util.Properties a0) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public String getClientInfo(String a0) throws SQLException { throw AbstractConnection.unsupported("getClientInfo"); }
	public java.util.Properties getClientInfo() throws SQLException { throw AbstractConnection.unsupported("getClientInfo"); }
	public Array createArrayOf(String a0, Object[] a1) throws SQLException { throw AbstractConnection.unsupported("createArrayOf"); }
	public Struct createStruct(String a0, Object[] a1) throws SQLException { throw AbstractConnection.unsupported("createStruct"); }
	public void setSchema(String a0) throws SQLException { throw AbstractConnection.unsupported("setSchema"); }
	public String getSchema() throws SQLException { throw AbstractConnection.unsupported("getSchema"); }
	public void abort(java.util.concurrent.Executor a0) throws SQLException { throw AbstractConnection.unsupported("abort"); }
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException { throw AbstractConnection.unsupported("setNetworkTimeout"); }
	public int getNetworkTimeout() throws SQLException { throw AbstractConnection.unsupported("getNetworkTimeout"); }
}
