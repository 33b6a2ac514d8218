/*
 * Wraps one JDBC Connection and turns SQL queries into RowSet objects. Both query methods log the
 * SQL through ErrorLog, run it, hand the JDBC result to readResultSet and wrap any SQLException in
 * HgException. readResultSet builds the column list from the result metadata, then copies rows up
 * to DocEngine.rowLimit. close() and isClosed() share the conn field: a session that owns its
 * connection closes it and drops the reference.
 */
package com.obdatix.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 数据库连接会话，封装JDBC访问
 */
public class DbSession {
	private Connection conn;

	/**
	 * When false, close() leaves conn set and open, so isClosed() keeps reporting the connection's
	 * own state.
	 */
	private boolean closeOnRelease;

	/**
	 * 构造数据库连接
	 * 
	 * @param aConnection
	 *            连接对象，并且在执行close()时将关闭此连接
	 */
	public DbSession(Connection aConnection) {
		this(aConnection, true);
	}

	/**
	 * 构造数据库连接
	 * 
	 * @param aConnection
	 *            连接对象
	 * @param closeOnRelease
	 *            执行close()时是否关闭此连接
	 */
	public DbSession(Connection aConnection, boolean closeOnRelease) {
		conn = aConnection;
		this.closeOnRelease = closeOnRelease;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            SQL语句
	 * @return 数据结果集
	 * @exception HgException
	 *                错误异常
	 */
	public RowSet query(String sql) throws HgException {
		ErrorLog.log(sql);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			// A forward-only, read-only cursor is enough because readResultSet reads each row
			// once, in order.
			stmt = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql);
			return readResultSet(rs);
		} catch (SQLException ex) {
			throw new HgException(ex);
		} finally {
			// The result set is closed before its statement, and close failures are swallowed so
			// they cannot replace the returned RowSet or the HgException being thrown.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex2) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * 查询, the parameters (?) of sql set to values in their order
	 */
	public RowSet query(String sql, Object[] values) throws HgException {
		ErrorLog.log(sql);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			// JDBC parameters are 1-based, so values[0] binds to the first ? and values[i] to
			// parameter i + 1.
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			return readResultSet(stmt.executeQuery());
		} catch (SQLException ex) {
			throw new HgException(ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * 将JDBC的结果集封装为RowSet
	 * 
	 * @param rs
	 *            结果集对象
	 * @return 数据结果集
	 */
	public static RowSet readResultSet(ResultSet rs)
			throws HgException {
		ArrayList list = new ArrayList();
		RowSet dobject = new RowSet(list);
		try {
			// 创建字段目录
			ResultSetMetaData resultSetMetaData = rs.getMetaData();
			// Metadata columns are 1-based. Each becomes a Field with an upper-cased name, or
			// "NULL" when the driver gives no name, plus its JDBC type code. The list is the
			// RowSet's column list, so fields are added before any row.
			for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
				final Field o = new Field();
				o.name = resultSetMetaData.getColumnName(i);
				if (o.name != null)
					o.name = o.name.toUpperCase();
				else
					o.name = "NULL";
				o.type = resultSetMetaData.getColumnType(i);
				list.add(o);
			}
			// 填充集记录
			while (rs.next()) {
				// 最多取满规定的行数
				if (DocEngine.rowLimit > 0 && dobject.size() >= DocEngine.rowLimit)
					break;
				// Reached only while the stored row count is below DocEngine.rowLimit, or when the
				// limit is zero or less. With a limit of 100, the 101st fetched row breaks the
				// loop. Null column values are stored as empty strings.
				Row r = (Row) dobject.add();
				for (int i = 1; i <= list.size(); ++i) {
					Object o = rs.getObject(i);
					if (o != null)
						r.set(i - 1, o);
					else
						r.set(i - 1, "");
				}
			}
			return dobject;
		} catch (Exception ex) {
			// Any failure while reading, SQL or otherwise, surfaces as this one HgException
			// carrying the cause.
			throw new HgException("提取查询结果错误", ex);
		}
	}

	/** 关闭 */
	public void close() {
		// A session created with closeOnRelease false skips this branch entirely.
		if (closeOnRelease && conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
			}
			conn = null;
		}
	}

	/** 是否已关闭 */
	public boolean isClosed() {
		try {
			// A null conn counts as closed, and so does a connection whose isClosed() call fails.
			return conn == null || conn.isClosed();
		} catch (SQLException ex) {
			return true;
		}
	}
}	// end class DbSession
