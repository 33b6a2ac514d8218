/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.jdbc), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jdbc;

import com.hg.data.DbTypes;
import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.sql.*;

/**
 * A forward-only, read-only JDBC result over a {@link RowSet}: next, the getters by column
 * number (from 1) or name (ignoring case), wasNull and the metadata of its fields. Nothing else
 * is offered (SQLFeatureNotSupportedException).
 */
public class RowSetResultSet implements ResultSet {
	private final RowSet rows;

	private int row = -1;

	private boolean wasNull;

	private boolean closed;

	public RowSetResultSet(RowSet rows) {
		this.rows = rows;
	}

	public boolean next() throws SQLException {
		if (row < rows.size()) {
			row++;
		}
		return row < rows.size();
	}

	public int getRow() throws SQLException {
		return row >= 0 && row < rows.size() ? row + 1 : 0;
	}

	/**
	 * Only the flag changes, so next and every getter go on reading rows after close. A JDBC
	 * result set throws SQLException from them once it is closed.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public int findColumn(String label) throws SQLException {
		int i = rows.fieldIndex(label);
		if (i < 0) {
			throw new SQLException("no column " + label);
		}
		return i + 1;
	}

	public Object getObject(int col) throws SQLException {
		if (row < 0 || row >= rows.size()) {
			throw new SQLException("no current row");
		}
		if (col < 1 || col > rows.fieldSize()) {
			throw new SQLException("no column " + col);
		}
		try {
			Object v = rows.getCellValue(row, col - 1);
			wasNull = v == null;
			return v;
		} catch (HgException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public String getString(int col) throws SQLException {
		Object v = getObject(col);
		return v == null ? null : v.toString();
	}

	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	private Number number(int col) throws SQLException {
		Object v = getObject(col);
		if (v == null || v instanceof Number) {
			return (Number) v;
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			throw new SQLException("not a number in column " + col + ": " + s);
		}
	}

	public int getInt(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.intValue();
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.longValue();
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public double getDouble(int col) throws SQLException {
		Number n = number(col);
		return n == null ? 0 : n.doubleValue();
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	/**
	 * Text counts as true only when it reads true, ignoring case and surrounding blanks, so a
	 * character column holding "1" gives false. The JDBC contract gives true for "1" and false for
	 * "0" in a CHAR or VARCHAR column. A Number is true when it is not zero, which agrees with
	 * JDBC for 0 and 1.
	 */
	public boolean getBoolean(int col) throws SQLException {
		Object v = getObject(col);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : v != null
				&& (v.toString().trim().equalsIgnoreCase("true") || v instanceof Number && ((Number) v).doubleValue() != 0);
	}

	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public Statement getStatement() throws SQLException {
		return null;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return new Meta();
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

	/** The names and types of the fields; nothing else is offered. */
	private class Meta implements ResultSetMetaData {
		public int getColumnCount() throws SQLException {
			return rows.fieldSize();
		}

		/**
		 * A col outside 1..getColumnCount goes to the field list's get as col - 1. With an
		 * ArrayList that gives IndexOutOfBoundsException rather than the SQLException these JDBC
		 * getters declare, and getColumnType and getColumnTypeName behave the same way.
		 */
		public String getColumnName(int col) throws SQLException {
			return rows.fieldAt(col - 1).name;
		}

		public String getColumnLabel(int col) throws SQLException {
			return getColumnName(col);
		}

		public int getColumnType(int col) throws SQLException {
			return rows.fieldAt(col - 1).type;
		}

		public String getColumnTypeName(int col) throws SQLException {
			return DbTypes.getTypeStr(getColumnType(col));
		}

		/**
		 * Throws even for ResultSetMetaData, which this object implements, and isWrapperFor below
		 * answers false for it. JDBC's unwrap returns the object itself for any interface the
		 * object implements.
		 */
		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new SQLException("not a " + iface.getName());
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return false;
		}

		public boolean isAutoIncrement(int a0) throws SQLException { throw AbstractConnection.unsupported("isAutoIncrement"); }
		public boolean isCaseSensitive(int a0) throws SQLException { throw AbstractConnection.unsupported("isCaseSensitive"); }
		public boolean isSearchable(int a0) throws SQLException { throw AbstractConnection.unsupported("isSearchable"); }
		public boolean isCurrency(int a0) throws SQLException { throw AbstractConnection.unsupported("isCurrency"); }
		public int isNullable(int a0) throws SQLException { throw AbstractConnection.unsupported("isNullable"); }
		public boolean isSigned(int a0) throws SQLException { throw AbstractConnection.unsupported("isSigned"); }
		public int getColumnDisplaySize(int a0) throws SQLException { throw AbstractConnection.unsupported("getColumnDisplaySize"); }
		public String getSchemaName(int a0) throws SQLException { throw AbstractConnection.unsupported("getSchemaName"); }
		public int getPrecision(int a0) throws SQLException { throw AbstractConnection.unsupported("getPrecision"); }
		public int getScale(int a0) throws SQLException { throw AbstractConnection.unsupported("getScale"); }
		public String getTableName(int a0) throws SQLException { throw AbstractConnection.unsupported("getTableName"); }
		public String getCatalogName(int a0) throws SQLException { throw AbstractConnection.unsupported("getCatalogName"); }
		public boolean isReadOnly(int a0) throws SQLException { throw AbstractConnection.unsupported("isReadOnly"); }
		public boolean isWritable(int a0) throws SQLException { throw AbstractConnection.unsupported("isWritable"); }
		public boolean isDefinitelyWritable(int a0) throws SQLException { throw AbstractConnection.unsupported("isDefinitelyWritable"); }
		public String getColumnClassName(int a0) throws SQLException { throw AbstractConnection.unsupported("getColumnClassName"); }
	}

	/**
	 * getByte, getShort, getFloat, getBigDecimal, getBytes, getDate, getTime and getTimestamp all
	 * throw SQLFeatureNotSupportedException here. The JDBC contract does not list them as optional
	 * on a result set. Such columns can be read only through getObject, getString, getInt,
	 * getLong, getDouble or getBoolean.
	 */
	public byte getByte(int a0) throws SQLException { throw AbstractConnection.unsupported("getByte"); }
	public short getShort(int a0) throws SQLException { throw AbstractConnection.unsupported("getShort"); }
	public float getFloat(int a0) throws SQLException { throw AbstractConnection.unsupported("getFloat"); }
	public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw AbstractConnection.unsupported("getBigDecimal"); }
	public byte[] getBytes(int a0) throws SQLException { throw AbstractConnection.unsupported("getBytes"); }
	public Date getDate(int a0) throws SQLException { throw AbstractConnection.unsupported("getDate"); }
	public Time getTime(int a0) throws SQLException { throw AbstractConnection.unsupported("getTime"); }
	public Timestamp getTimestamp(int a0) throws SQLException { throw AbstractConnection.unsupported("getTimestamp"); }
	public java.io.InputStream getAsciiStream(int a0) throws SQLException { throw AbstractConnection.unsupported("getAsciiStream"); }
	public java.io.InputStream getUnicodeStream(int a0) throws SQLException { throw AbstractConnection.unsupported("getUnicodeStream"); }
	public java.io.InputStream getBinaryStream(int a0) throws SQLException { throw AbstractConnection.unsupported("getBinaryStream"); }
	public byte getByte(String a0) throws SQLException { throw AbstractConnection.unsupported("getByte"); }
	public short getShort(String a0) throws SQLException { throw AbstractConnection.unsupported("getShort"); }
	public float getFloat(String a0) throws SQLException { throw AbstractConnection.unsupported("getFloat"); }
	public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw AbstractConnection.unsupported("getBigDecimal"); }
	public byte[] getBytes(String a0) throws SQLException { throw AbstractConnection.unsupported("getBytes"); }
	public Date getDate(String a0) throws SQLException { throw AbstractConnection.unsupported("getDate"); }
	public Time getTime(String a0) throws SQLException { throw AbstractConnection.unsupported("getTime"); }
	public Timestamp getTimestamp(String a0) throws SQLException { throw AbstractConnection.unsupported("getTimestamp"); }
	public java.io.InputStream getAsciiStream(String a0) throws SQLException { throw AbstractConnection.unsupported("getAsciiStream"); }
	public java.io.InputStream getUnicodeStream(String a0) throws SQLException { throw AbstractConnection.unsupported("getUnicodeStream"); }
	public java.io.InputStream getBinaryStream(String a0) throws SQLException { throw AbstractConnection.unsupported("getBinaryStream"); }
	public String getCursorName() throws SQLException { throw AbstractConnection.unsupported("getCursorName"); }
	public java.io.Reader getCharacterStream(int a0) throws SQLException { throw AbstractConnection.unsupported("getCharacterStream"); }
	public java.io.Reader getCharacterStream(String a0) throws SQLException { throw AbstractConnection.unsupported("getCharacterStream"); }
	public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { throw AbstractConnection.unsupported("getBigDecimal"); }
	public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { throw AbstractConnection.unsupported("getBigDecimal"); }
	public boolean isBeforeFirst() throws SQLException { throw AbstractConnection.unsupported("isBeforeFirst"); }
	public boolean isAfterLast() throws SQLException { throw AbstractConnection.unsupported("isAfterLast"); }
	public boolean isFirst() throws SQLException { throw AbstractConnection.unsupported("isFirst"); }
	public boolean isLast() throws SQLException { throw AbstractConnection.unsupported("isLast"); }
	public void beforeFirst() throws SQLException { throw AbstractConnection.unsupported("beforeFirst"); }
	public void afterLast() throws SQLException { throw AbstractConnection.unsupported("afterLast"); }
	public boolean first() throws SQLException { throw AbstractConnection.unsupported("first"); }
	public boolean last() throws SQLException { throw AbstractConnection.unsupported("last"); }
	public boolean absolute(int a0) throws SQLException { throw AbstractConnection.unsupported("absolute"); }
	public boolean relative(int a0) throws SQLException { throw AbstractConnection.unsupported("relative"); }
	public boolean previous() throws SQLException { throw AbstractConnection.unsupported("previous"); }
	/**
	 * Fetch direction and fetch size are only hints in JDBC, and a result set normally accepts
	 * them. Here setting or reading either one throws, so a caller that sets a fetch size fails
	 * instead of carrying on.
	 */
	public void setFetchDirection(int a0) throws SQLException { throw AbstractConnection.unsupported("setFetchDirection"); }
	public int getFetchDirection() throws SQLException { throw AbstractConnection.unsupported("getFetchDirection"); }
	public void setFetchSize(int a0) throws SQLException { throw AbstractConnection.unsupported("setFetchSize"); }
	public int getFetchSize() throws SQLException { throw AbstractConnection.unsupported("getFetchSize"); }
	public boolean rowUpdated() throws SQLException { throw AbstractConnection.unsupported("rowUpdated"); }
	public boolean rowInserted() throws SQLException { throw AbstractConnection.unsupported("rowInserted"); }
	public boolean rowDeleted() throws SQLException { throw AbstractConnection.unsupported("rowDeleted"); }
	public void updateNull(int a0) throws SQLException { throw AbstractConnection.unsupported("updateNull"); }
	public void updateBoolean(int a0, boolean a1) throws SQLException { throw AbstractConnection.unsupported("updateBoolean"); }
	public void updateByte(int a0, byte a1) throws SQLException { throw AbstractConnection.unsupported("updateByte"); }
	public void updateShort(int a0, short a1) throws SQLException { throw AbstractConnection.unsupported("updateShort"); }
	public void updateInt(int a0, int a1) throws SQLException { throw AbstractConnection.unsupported("updateInt"); }
	public void updateLong(int a0, long a1) throws SQLException { throw AbstractConnection.unsupported("updateLong"); }
	public void updateFloat(int a0, float a1) throws SQLException { throw AbstractConnection.unsupported("updateFloat"); }
	public void updateDouble(int a0, double a1) throws SQLException { throw AbstractConnection.unsupported("updateDouble"); }
	public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { throw AbstractConnection.unsupported("updateBigDecimal"); }
	public void updateString(int a0, String a1) throws SQLException { throw AbstractConnection.unsupported("updateString"); }
	public void updateBytes(int a0, byte[] a1) throws SQLException { throw AbstractConnection.unsupported("updateBytes"); }
	public void updateDate(int a0, Date a1) throws SQLException { throw AbstractConnection.unsupported("updateDate"); }
	public void updateTime(int a0, Time a1) throws SQLException { throw AbstractConnection.unsupported("updateTime"); }
	public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw AbstractConnection.unsupported("updateTimestamp"); }
	public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateObject(int a0, Object a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateObject"); }
	public void updateObject(int a0, Object a1) throws SQLException { throw AbstractConnection.unsupported("updateObject"); }
	public void updateNull(String a0) throws SQLException { throw AbstractConnection.unsupported("updateNull"); }
	public void updateBoolean(String a0, boolean a1) throws SQLException { throw AbstractConnection.unsupported("updateBoolean"); }
	public void updateByte(String a0, byte a1) throws SQLException { throw AbstractConnection.unsupported("updateByte"); }
	public void updateShort(String a0, short a1) throws SQLException { throw AbstractConnection.unsupported("updateShort"); }
	public void updateInt(String a0, int a1) throws SQLException { throw AbstractConnection.unsupported("updateInt"); }
	public void updateLong(String a0, long a1) throws SQLException { throw AbstractConnection.unsupported("updateLong"); }
	public void updateFloat(String a0, float a1) throws SQLException { throw AbstractConnection.unsupported("updateFloat"); }
	public void updateDouble(String a0, double a1) throws SQLException { throw AbstractConnection.unsupported("updateDouble"); }
	public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw AbstractConnection.unsupported("updateBigDecimal"); }
	public void updateString(String a0, String a1) throws SQLException { throw AbstractConnection.unsupported("updateString"); }
	public void updateBytes(String a0, byte[] a1) throws SQLException { throw AbstractConnection.unsupported("updateBytes"); }
	public void updateDate(String a0, Date a1) throws SQLException { throw AbstractConnection.unsupported("updateDate"); }
	public void updateTime(String a0, Time a1) throws SQLException { throw AbstractConnection.unsupported("updateTime"); }
	public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw AbstractConnection.unsupported("updateTimestamp"); }
	public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateObject(String a0, Object a1, int a2) throws SQLException { throw AbstractConnection.unsupported("updateObject"); }
	public void updateObject(String a0, Object a1) throws SQLException { throw AbstractConnection.unsupported("updateObject"); }
	public void insertRow() throws SQLException { throw AbstractConnection.unsupported("insertRow"); }
	public void updateRow() throws SQLException { throw AbstractConnection.unsupported("updateRow"); }
	public void deleteRow() throws SQLException { throw AbstractConnection.unsupported("deleteRow"); }
	public void refreshRow() throws SQLException { throw AbstractConnection.unsupported("refreshRow"); }
	public void cancelRowUpdates() throws SQLException { throw AbstractConnection.unsupported("cancelRowUpdates"); }
	public void moveToInsertRow() throws SQLException { throw AbstractConnection.unsupported("moveToInsertRow"); }
	public void moveToCurrentRow() throws SQLException { throw AbstractConnection.unsupported("moveToCurrentRow"); }
	public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw AbstractConnection.unsupported("getObject"); }
	public Ref getRef(int a0) throws SQLException { throw AbstractConnection.unsupported("getRef"); }
	public Blob getBlob(int a0) throws SQLException { throw AbstractConnection.unsupported("getBlob"); }
	public Clob getClob(int a0) throws SQLException { throw AbstractConnection.unsupported("getClob"); }
	public Array getArray(int a0) throws SQLException { throw AbstractConnection.unsupported("getArray"); }
	public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw AbstractConnection.unsupported("getObject"); }
	public Ref getRef(String a0) throws SQLException { throw AbstractConnection.unsupported("getRef"); }
	public Blob getBlob(String a0) throws SQLException { throw AbstractConnection.unsupported("getBlob"); }
	public Clob getClob(String a0) throws SQLException { throw AbstractConnection.unsupported("getClob"); }
	public Array getArray(String a0) throws SQLException { throw AbstractConnection.unsupported("getArray"); }
	public Date getDate(int a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getDate"); }
	public Date getDate(String a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getDate"); }
	public Time getTime(int a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getTime"); }
	public Time getTime(String a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getTime"); }
	public Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getTimestamp"); }
	public Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { throw AbstractConnection.unsupported("getTimestamp"); }
	public java.net.URL getURL(int a0) throws SQLException { throw AbstractConnection.unsupported("getURL"); }
	public java.net.URL getURL(String a0) throws SQLException { throw AbstractConnection.unsupported("getURL"); }
	public void updateRef(int a0, Ref a1) throws SQLException { throw AbstractConnection.unsupported("updateRef"); }
	public void updateRef(String a0, Ref a1) throws SQLException { throw AbstractConnection.unsupported("updateRef"); }
	public void updateBlob(int a0, Blob a1) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateBlob(String a0, Blob a1) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateClob(int a0, Clob a1) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateClob(String a0, Clob a1) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateArray(int a0, Array a1) throws SQLException { throw AbstractConnection.unsupported("updateArray"); }
	public void updateArray(String a0, Array a1) throws SQLException { throw AbstractConnection.unsupported("updateArray"); }
	public RowId getRowId(int a0) throws SQLException { throw AbstractConnection.unsupported("getRowId"); }
	public RowId getRowId(String a0) throws SQLException { throw AbstractConnection.unsupported("getRowId"); }
	public void updateRowId(int a0, RowId a1) throws SQLException { throw AbstractConnection.unsupported("updateRowId"); }
	public void updateRowId(String a0, RowId a1) throws SQLException { throw AbstractConnection.unsupported("updateRowId"); }
	public int getHoldability() throws SQLException { throw AbstractConnection.unsupported("getHoldability"); }
	public void updateNString(int a0, String a1) throws SQLException { throw AbstractConnection.unsupported("updateNString"); }
	public void updateNString(String a0, String a1) throws SQLException { throw AbstractConnection.unsupported("updateNString"); }
	public void updateNClob(int a0, NClob a1) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public void updateNClob(String a0, NClob a1) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public NClob getNClob(int a0) throws SQLException { throw AbstractConnection.unsupported("getNClob"); }
	public NClob getNClob(String a0) throws SQLException { throw AbstractConnection.unsupported("getNClob"); }
	public SQLXML getSQLXML(int a0) throws SQLException { throw AbstractConnection.unsupported("getSQLXML"); }
	public SQLXML getSQLXML(String a0) throws SQLException { throw AbstractConnection.unsupported("getSQLXML"); }
	public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw AbstractConnection.unsupported("updateSQLXML"); }
	public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw AbstractConnection.unsupported("updateSQLXML"); }
	public String getNString(int a0) throws SQLException { throw AbstractConnection.unsupported("getNString"); }
	public String getNString(String a0) throws SQLException { throw AbstractConnection.unsupported("getNString"); }
	public java.io.Reader getNCharacterStream(int a0) throws SQLException { throw AbstractConnection.unsupported("getNCharacterStream"); }
	public java.io.Reader getNCharacterStream(String a0) throws SQLException { throw AbstractConnection.unsupported("getNCharacterStream"); }
	public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateNCharacterStream"); }
	public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateNCharacterStream"); }
	public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateAsciiStream"); }
	public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateBinaryStream"); }
	public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateCharacterStream"); }
	public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { throw AbstractConnection.unsupported("updateBlob"); }
	public void updateClob(int a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateClob(String a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateClob"); }
	public void updateNClob(int a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public void updateNClob(String a0, java.io.Reader a1) throws SQLException { throw AbstractConnection.unsupported("updateNClob"); }
	public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw AbstractConnection.unsupported("getObject"); }
	public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw AbstractConnection.unsupported("getObject"); }
}
