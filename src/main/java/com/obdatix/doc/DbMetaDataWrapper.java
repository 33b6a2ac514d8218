/*
 * Each metadata lookup becomes a text query run through the connection's executeQuery: tables send
 * "table:" plus the schema pattern, schemas send "schema:", and columns send "column:" plus
 * schema, a comma and table pattern. The product name is the connection's source field.
 */
package com.obdatix.doc;

import com.hg.jdbc.BaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Answers metadata requests by sending prefixed queries to the connection.
 */
class DbMetaDataWrapper extends BaseMetaData {
	public DbMetaDataWrapper(DataConnection connection) {
		super(connection);
	}

	/**
	 * catalog, tableNamePattern and types are not used, and a null schema pattern is appended as
	 * the text "null".
	 */
	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		return connection.executeQuery(new StringBuffer("table:").append(
				schemaPattern).toString());
	}

	public ResultSet getSchemas() throws SQLException {
		return connection.executeQuery("schema:");
	}

	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		return connection.executeQuery(new StringBuffer("column:").append(
				schemaPattern).append(",").append(tableNamePattern).toString());
	}

	public String getDatabaseProductName() throws SQLException {
		// Requires the connection given to the constructor to be a DataConnection, or the cast
		// fails.
		return ((DataConnection)connection).source;
	}
}
