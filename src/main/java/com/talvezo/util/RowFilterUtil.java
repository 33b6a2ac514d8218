package com.talvezo.util;

import com.hg.data.Row;
import com.hg.sql.SqlText;

import java.util.Iterator;
import java.util.Map;

/**
 * Builds the SQL condition that picks out a row by its own values, for updating or deleting the
 * row a table editor shows.
 */
public class RowFilterUtil {
	private RowFilterUtil() {
	}

	/**
	 * "A = 'x' and B = 'y'": one term per field of row (in name order, as Row.toMap gives them),
	 * the column being the part of the field name after the last '.' and the value quoted by
	 * SqlText.quote. With skipEmpty, fields whose
	 * value is null or "" are left out (a database NULL is often read as ""); without it a null
	 * value gives "A is null". "" when no term is left.
	 */
	public static String toWhereClause(Row row, boolean skipEmpty) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = row.toMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object value = e.getValue();
			if (skipEmpty && (value == null || value.toString().length() == 0)) {
				continue;
			}
			String name = (String) e.getKey();
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(name.substring(name.lastIndexOf('.') + 1));
			if (value == null) {
				sb.append(" is null");
			} else {
				sb.append(" = ").append(SqlText.quote(value.toString()));
			}
		}
		return sb.toString();
	}
}
