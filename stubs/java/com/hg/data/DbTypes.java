/*
 * A small working replacement of the maker's data library (com.hg.data), which no package
 * registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.data;

import java.sql.Types;

/**
 * Names of column types as the database manager's type column offers them (DataTypeComboBox:
 * VARCHAR, INT, NUMBER).
 */
public class DbTypes {
	private DbTypes() {
	}

	/**
	 * The type name for a java.sql.Types code: "INT" for whole numbers, "NUMBER" for other
	 * numbers and "VARCHAR" for everything else.
	 */
	public static String getTypeStr(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "INT";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return "NUMBER";
		default:
			return "VARCHAR";
		}
	}
}
