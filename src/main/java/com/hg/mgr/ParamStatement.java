package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a statement whose values stand as "?" parameters, for the dialogs whose SQL is built
 * here from user input.
 */
final class ParamStatement {
	private ParamStatement() {
	}

	/** Runs sql with values bound in order to its "?" marks; returns the update count. */
	static int execute(DbConnection connection, String sql, List values) throws HgException {
		try {
			PreparedStatement stmt = connection.getConnection().prepareStatement(sql);
			try {
				for (int i = 0; i < values.size(); i++) {
					stmt.setObject(i + 1, values.get(i));
				}
				stmt.execute();
				return stmt.getUpdateCount();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * Runs the query sql with values bound in order to its "?" marks. As DbConnection.query
	 * does, column names are upper-cased and SQL NULL becomes "".
	 */
	static RowSet query(DbConnection connection, String sql, List values) throws HgException {
		try {
			PreparedStatement stmt = connection.getConnection().prepareStatement(sql);
			try {
				for (int i = 0; i < values.size(); i++) {
					stmt.setObject(i + 1, values.get(i));
				}
				ResultSet rs = stmt.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				ArrayList fields = new ArrayList();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					fields.add(new Field(meta.getColumnLabel(i).toUpperCase(), meta.getColumnType(i)));
				}
				RowSet rows = new RowSet(fields);
				while (rs.next()) {
					Row row = rows.add();
					for (int i = 1; i <= fields.size(); i++) {
						Object value = rs.getObject(i);
						row.set(i - 1, value == null ? "" : value);
					}
				}
				return rows;
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}
}
