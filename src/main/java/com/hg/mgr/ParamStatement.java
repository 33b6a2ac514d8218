package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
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
}
