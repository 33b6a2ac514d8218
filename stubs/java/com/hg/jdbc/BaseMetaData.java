/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.jdbc), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jdbc;

import java.sql.*;

/**
 * The metadata of an {@link AbstractConnection}. A subclass answers the requests it knows (by
 * sending queries to the connection); the others are not offered (SQLFeatureNotSupportedException).
 */
public class BaseMetaData implements DatabaseMetaData {
	protected AbstractConnection connection;

	public BaseMetaData(AbstractConnection connection) {
		this.connection = connection;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	/**
	 * Gives a fixed true in this stub, without asking the connection; in JDBC this call reports
	 * whether the database is in read-only mode.
	 */
	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/**
	 * Passes the request on to the connection and does not check this object itself, while
	 * isWrapperFor tests only this object's own class, so the two calls can disagree for the same
	 * interface.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * Every request from here to the end, except the two driver version numbers, throws the
	 * exception that AbstractConnection.unsupported builds instead of giving the answer the JDBC
	 * interface describes.
	 */
	public boolean allProceduresAreCallable() throws SQLException { throw AbstractConnection.unsupported("allProceduresAreCallable"); }
	public boolean allTablesAreSelectable() throws SQLException { throw AbstractConnection.unsupported("allTablesAreSelectable"); }
	public String getURL() throws SQLException { throw AbstractConnection.unsupported("getURL"); }
	public String getUserName() throws SQLException { throw AbstractConnection.unsupported("getUserName"); }
	public boolean nullsAreSortedHigh() throws SQLException { throw AbstractConnection.unsupported("nullsAreSortedHigh"); }
	public boolean nullsAreSortedLow() throws SQLException { throw AbstractConnection.unsupported("nullsAreSortedLow"); }
	public boolean nullsAreSortedAtStart() throws SQLException { throw AbstractConnection.unsupported("nullsAreSortedAtStart"); }
	public boolean nullsAreSortedAtEnd() throws SQLException { throw AbstractConnection.unsupported("nullsAreSortedAtEnd"); }
	public String getDatabaseProductName() throws SQLException { throw AbstractConnection.unsupported("getDatabaseProductName"); }
	public String getDatabaseProductVersion() throws SQLException { throw AbstractConnection.unsupported("getDatabaseProductVersion"); }
	public String getDriverName() throws SQLException { throw AbstractConnection.unsupported("getDriverName"); }
	public String getDriverVersion() throws SQLException { throw AbstractConnection.unsupported("getDriverVersion"); }
	/**
	 * Gives a fixed 1 here, and 0 for the minor number below, in this stub; neither number is read
	 * from the connection or a driver.
	 */
	public int getDriverMajorVersion() { return 1; }
	public int getDriverMinorVersion() { return 0; }
	public boolean usesLocalFiles() throws SQLException { throw AbstractConnection.unsupported("usesLocalFiles"); }
	public boolean usesLocalFilePerTable() throws SQLException { throw AbstractConnection.unsupported("usesLocalFilePerTable"); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { throw AbstractConnection.unsupported("supportsMixedCaseIdentifiers"); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesUpperCaseIdentifiers"); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesLowerCaseIdentifiers"); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesMixedCaseIdentifiers"); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw AbstractConnection.unsupported("supportsMixedCaseQuotedIdentifiers"); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesUpperCaseQuotedIdentifiers"); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesLowerCaseQuotedIdentifiers"); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw AbstractConnection.unsupported("storesMixedCaseQuotedIdentifiers"); }
	public String getIdentifierQuoteString() throws SQLException { throw AbstractConnection.unsupported("getIdentifierQuoteString"); }
	public String getSQLKeywords() throws SQLException { throw AbstractConnection.unsupported("getSQLKeywords"); }
	public String getNumericFunctions() throws SQLException { throw AbstractConnection.unsupported("getNumericFunctions"); }
	public String getStringFunctions() throws SQLException { throw AbstractConnection.unsupported("getStringFunctions"); }
	public String getSystemFunctions() throws SQLException { throw AbstractConnection.unsupported("getSystemFunctions"); }
	public String getTimeDateFunctions() throws SQLException { throw AbstractConnection.unsupported("getTimeDateFunctions"); }
	public String getSearchStringEscape() throws SQLException { throw AbstractConnection.unsupported("getSearchStringEscape"); }
	public String getExtraNameCharacters() throws SQLException { throw AbstractConnection.unsupported("getExtraNameCharacters"); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { throw AbstractConnection.unsupported("supportsAlterTableWithAddColumn"); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { throw AbstractConnection.unsupported("supportsAlterTableWithDropColumn"); }
	public boolean supportsColumnAliasing() throws SQLException { throw AbstractConnection.unsupported("supportsColumnAliasing"); }
	public boolean nullPlusNonNullIsNull() throws SQLException { throw AbstractConnection.unsupported("nullPlusNonNullIsNull"); }
	public boolean supportsConvert() throws SQLException { throw AbstractConnection.unsupported("supportsConvert"); }
	public boolean supportsConvert(int a0, int a1) throws SQLException { throw AbstractConnection.unsupported("supportsConvert"); }
	public boolean supportsTableCorrelationNames() throws SQLException { throw AbstractConnection.unsupported("supportsTableCorrelationNames"); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw AbstractConnection.unsupported("supportsDifferentTableCorrelationNames"); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { throw AbstractConnection.unsupported("supportsExpressionsInOrderBy"); }
	public boolean supportsOrderByUnrelated() throws SQLException { throw AbstractConnection.unsupported("supportsOrderByUnrelated"); }
	public boolean supportsGroupBy() throws SQLException { throw AbstractConnection.unsupported("supportsGroupBy"); }
	public boolean supportsGroupByUnrelated() throws SQLException { throw AbstractConnection.unsupported("supportsGroupByUnrelated"); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { throw AbstractConnection.unsupported("supportsGroupByBeyondSelect"); }
	public boolean supportsLikeEscapeClause() throws SQLException { throw AbstractConnection.unsupported("supportsLikeEscapeClause"); }
	public boolean supportsMultipleResultSets() throws SQLException { throw AbstractConnection.unsupported("supportsMultipleResultSets"); }
	public boolean supportsMultipleTransactions() throws SQLException { throw AbstractConnection.unsupported("supportsMultipleTransactions"); }
	public boolean supportsNonNullableColumns() throws SQLException { throw AbstractConnection.unsupported("supportsNonNullableColumns"); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { throw AbstractConnection.unsupported("supportsMinimumSQLGrammar"); }
	public boolean supportsCoreSQLGrammar() throws SQLException { throw AbstractConnection.unsupported("supportsCoreSQLGrammar"); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { throw AbstractConnection.unsupported("supportsExtendedSQLGrammar"); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw AbstractConnection.unsupported("supportsANSI92EntryLevelSQL"); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { throw AbstractConnection.unsupported("supportsANSI92IntermediateSQL"); }
	public boolean supportsANSI92FullSQL() throws SQLException { throw AbstractConnection.unsupported("supportsANSI92FullSQL"); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw AbstractConnection.unsupported("supportsIntegrityEnhancementFacility"); }
	public boolean supportsOuterJoins() throws SQLException { throw AbstractConnection.unsupported("supportsOuterJoins"); }
	public boolean supportsFullOuterJoins() throws SQLException { throw AbstractConnection.unsupported("supportsFullOuterJoins"); }
	public boolean supportsLimitedOuterJoins() throws SQLException { throw AbstractConnection.unsupported("supportsLimitedOuterJoins"); }
	public String getSchemaTerm() throws SQLException { throw AbstractConnection.unsupported("getSchemaTerm"); }
	public String getProcedureTerm() throws SQLException { throw AbstractConnection.unsupported("getProcedureTerm"); }
	public String getCatalogTerm() throws SQLException { throw AbstractConnection.unsupported("getCatalogTerm"); }
	public boolean isCatalogAtStart() throws SQLException { throw AbstractConnection.unsupported("isCatalogAtStart"); }
	public String getCatalogSeparator() throws SQLException { throw AbstractConnection.unsupported("getCatalogSeparator"); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { throw AbstractConnection.unsupported("supportsSchemasInDataManipulation"); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { throw AbstractConnection.unsupported("supportsSchemasInProcedureCalls"); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsSchemasInTableDefinitions"); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsSchemasInIndexDefinitions"); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsSchemasInPrivilegeDefinitions"); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { throw AbstractConnection.unsupported("supportsCatalogsInDataManipulation"); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw AbstractConnection.unsupported("supportsCatalogsInProcedureCalls"); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsCatalogsInTableDefinitions"); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsCatalogsInIndexDefinitions"); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw AbstractConnection.unsupported("supportsCatalogsInPrivilegeDefinitions"); }
	public boolean supportsPositionedDelete() throws SQLException { throw AbstractConnection.unsupported("supportsPositionedDelete"); }
	public boolean supportsPositionedUpdate() throws SQLException { throw AbstractConnection.unsupported("supportsPositionedUpdate"); }
	public boolean supportsSelectForUpdate() throws SQLException { throw AbstractConnection.unsupported("supportsSelectForUpdate"); }
	public boolean supportsStoredProcedures() throws SQLException { throw AbstractConnection.unsupported("supportsStoredProcedures"); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { throw AbstractConnection.unsupported("supportsSubqueriesInComparisons"); }
	public boolean supportsSubqueriesInExists() throws SQLException { throw AbstractConnection.unsupported("supportsSubqueriesInExists"); }
	public boolean supportsSubqueriesInIns() throws SQLException { throw AbstractConnection.unsupported("supportsSubqueriesInIns"); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw AbstractConnection.unsupported("supportsSubqueriesInQuantifieds"); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { throw AbstractConnection.unsupported("supportsCorrelatedSubqueries"); }
	public boolean supportsUnion() throws SQLException { throw AbstractConnection.unsupported("supportsUnion"); }
	public boolean supportsUnionAll() throws SQLException { throw AbstractConnection.unsupported("supportsUnionAll"); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw AbstractConnection.unsupported("supportsOpenCursorsAcrossCommit"); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw AbstractConnection.unsupported("supportsOpenCursorsAcrossRollback"); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw AbstractConnection.unsupported("supportsOpenStatementsAcrossCommit"); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw AbstractConnection.unsupported("supportsOpenStatementsAcrossRollback"); }
	public int getMaxBinaryLiteralLength() throws SQLException { throw AbstractConnection.unsupported("getMaxBinaryLiteralLength"); }
	public int getMaxCharLiteralLength() throws SQLException { throw AbstractConnection.unsupported("getMaxCharLiteralLength"); }
	public int getMaxColumnNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnNameLength"); }
	public int getMaxColumnsInGroupBy() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnsInGroupBy"); }
	public int getMaxColumnsInIndex() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnsInIndex"); }
	public int getMaxColumnsInOrderBy() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnsInOrderBy"); }
	public int getMaxColumnsInSelect() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnsInSelect"); }
	public int getMaxColumnsInTable() throws SQLException { throw AbstractConnection.unsupported("getMaxColumnsInTable"); }
	public int getMaxConnections() throws SQLException { throw AbstractConnection.unsupported("getMaxConnections"); }
	public int getMaxCursorNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxCursorNameLength"); }
	public int getMaxIndexLength() throws SQLException { throw AbstractConnection.unsupported("getMaxIndexLength"); }
	public int getMaxSchemaNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxSchemaNameLength"); }
	public int getMaxProcedureNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxProcedureNameLength"); }
	public int getMaxCatalogNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxCatalogNameLength"); }
	public int getMaxRowSize() throws SQLException { throw AbstractConnection.unsupported("getMaxRowSize"); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw AbstractConnection.unsupported("doesMaxRowSizeIncludeBlobs"); }
	public int getMaxStatementLength() throws SQLException { throw AbstractConnection.unsupported("getMaxStatementLength"); }
	public int getMaxStatements() throws SQLException { throw AbstractConnection.unsupported("getMaxStatements"); }
	public int getMaxTableNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxTableNameLength"); }
	public int getMaxTablesInSelect() throws SQLException { throw AbstractConnection.unsupported("getMaxTablesInSelect"); }
	public int getMaxUserNameLength() throws SQLException { throw AbstractConnection.unsupported("getMaxUserNameLength"); }
	public int getDefaultTransactionIsolation() throws SQLException { throw AbstractConnection.unsupported("getDefaultTransactionIsolation"); }
	public boolean supportsTransactions() throws SQLException { throw AbstractConnection.unsupported("supportsTransactions"); }
	public boolean supportsTransactionIsolationLevel(int a0) throws SQLException { throw AbstractConnection.unsupported("supportsTransactionIsolationLevel"); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw AbstractConnection.unsupported("supportsDataDefinitionAndDataManipulationTransactions"); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw AbstractConnection.unsupported("supportsDataManipulationTransactionsOnly"); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw AbstractConnection.unsupported("dataDefinitionCausesTransactionCommit"); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw AbstractConnection.unsupported("dataDefinitionIgnoredInTransactions"); }
	public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getProcedures"); }
	public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getProcedureColumns"); }
	public ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException { throw AbstractConnection.unsupported("getTables"); }
	public ResultSet getSchemas() throws SQLException { throw AbstractConnection.unsupported("getSchemas"); }
	public ResultSet getCatalogs() throws SQLException { throw AbstractConnection.unsupported("getCatalogs"); }
	public ResultSet getTableTypes() throws SQLException { throw AbstractConnection.unsupported("getTableTypes"); }
	public ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getColumns"); }
	public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getColumnPrivileges"); }
	public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getTablePrivileges"); }
	public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { throw AbstractConnection.unsupported("getBestRowIdentifier"); }
	public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getVersionColumns"); }
	public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getPrimaryKeys"); }
	public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getImportedKeys"); }
	public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getExportedKeys"); }
	public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { throw AbstractConnection.unsupported("getCrossReference"); }
	public ResultSet getTypeInfo() throws SQLException { throw AbstractConnection.unsupported("getTypeInfo"); }
	public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { throw AbstractConnection.unsupported("getIndexInfo"); }
	public boolean supportsResultSetType(int a0) throws SQLException { throw AbstractConnection.unsupported("supportsResultSetType"); }
	public boolean supportsResultSetConcurrency(int a0, int a1) throws SQLException { throw AbstractConnection.unsupported("supportsResultSetConcurrency"); }
	public boolean ownUpdatesAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("ownUpdatesAreVisible"); }
	public boolean ownDeletesAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("ownDeletesAreVisible"); }
	public boolean ownInsertsAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("ownInsertsAreVisible"); }
	public boolean othersUpdatesAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("othersUpdatesAreVisible"); }
	public boolean othersDeletesAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("othersDeletesAreVisible"); }
	public boolean othersInsertsAreVisible(int a0) throws SQLException { throw AbstractConnection.unsupported("othersInsertsAreVisible"); }
	public boolean updatesAreDetected(int a0) throws SQLException { throw AbstractConnection.unsupported("updatesAreDetected"); }
	public boolean deletesAreDetected(int a0) throws SQLException { throw AbstractConnection.unsupported("deletesAreDetected"); }
	public boolean insertsAreDetected(int a0) throws SQLException { throw AbstractConnection.unsupported("insertsAreDetected"); }
	public boolean supportsBatchUpdates() throws SQLException { throw AbstractConnection.unsupported("supportsBatchUpdates"); }
	public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { throw AbstractConnection.unsupported("getUDTs"); }
	public boolean supportsSavepoints() throws SQLException { throw AbstractConnection.unsupported("supportsSavepoints"); }
	public boolean supportsNamedParameters() throws SQLException { throw AbstractConnection.unsupported("supportsNamedParameters"); }
	public boolean supportsMultipleOpenResults() throws SQLException { throw AbstractConnection.unsupported("supportsMultipleOpenResults"); }
	public boolean supportsGetGeneratedKeys() throws SQLException { throw AbstractConnection.unsupported("supportsGetGeneratedKeys"); }
	public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getSuperTypes"); }
	public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getSuperTables"); }
	public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getAttributes"); }
	public boolean supportsResultSetHoldability(int a0) throws SQLException { throw AbstractConnection.unsupported("supportsResultSetHoldability"); }
	public int getResultSetHoldability() throws SQLException { throw AbstractConnection.unsupported("getResultSetHoldability"); }
	public int getDatabaseMajorVersion() throws SQLException { throw AbstractConnection.unsupported("getDatabaseMajorVersion"); }
	public int getDatabaseMinorVersion() throws SQLException { throw AbstractConnection.unsupported("getDatabaseMinorVersion"); }
	public int getJDBCMajorVersion() throws SQLException { throw AbstractConnection.unsupported("getJDBCMajorVersion"); }
	public int getJDBCMinorVersion() throws SQLException { throw AbstractConnection.unsupported("getJDBCMinorVersion"); }
	public int getSQLStateType() throws SQLException { throw AbstractConnection.unsupported("getSQLStateType"); }
	public boolean locatorsUpdateCopy() throws SQLException { throw AbstractConnection.unsupported("locatorsUpdateCopy"); }
	public boolean supportsStatementPooling() throws SQLException { throw AbstractConnection.unsupported("supportsStatementPooling"); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { throw AbstractConnection.unsupported("getRowIdLifetime"); }
	public ResultSet getSchemas(String a0, String a1) throws SQLException { throw AbstractConnection.unsupported("getSchemas"); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw AbstractConnection.unsupported("supportsStoredFunctionsUsingCallSyntax"); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw AbstractConnection.unsupported("autoCommitFailureClosesAllResultSets"); }
	public ResultSet getClientInfoProperties() throws SQLException { throw AbstractConnection.unsupported("getClientInfoProperties"); }
	public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { throw AbstractConnection.unsupported("getFunctions"); }
	public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getFunctionColumns"); }
	public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { throw AbstractConnection.unsupported("getPseudoColumns"); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw AbstractConnection.unsupported("generatedKeyAlwaysReturned"); }
}
