/*
 * Shows the parameters of one stored procedure in a schema, read from sys.v_proc_param. queryRows
 * filters by schema name and procedure name and appends any whereClause. getChildNodes makes one
 * child node per parameter, carrying its data type name. Only COMMENT edits reach the database;
 * any other edit changes only the in-memory row. The constructor turns off the add, delete and
 * query flags.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcListNode extends ObjectNode {
	public SchemaItem schema;

	public ProcListNode(VDBMgr manager, SchemaItem schema, String name,
			DbConnection connection) {
		super(manager, connection, name);
		this.schema = schema;

		addEnabled = false;
		deleteEnabled = false;
		queryEnabled = false;
	}

	@Override
	public RowSet queryRows() throws HgException {
		StringBuffer sql = new StringBuffer(
				"select PARAM_NAME, DATA_TYPE_NAME, COMMENT ");
		// The schema is turned into text with String.valueOf, which uses SchemaItem's toString,
		// while setValue uses schema.name.
		sql.append(" from sys.v_proc_param where schema_name=")
				.append(SqlText.quote(String.valueOf(schema)))
				.append(" and proc_name=").append(SqlText.quote(String.valueOf(name)))
				.append(" ");
		if (whereClause.length() > 0) {
			// The whereClause is appended exactly as it is, after the procedure filter.
			sql.append(whereClause);
		}

		return connection.query(sql.toString());
	}

	public void setValue(Row row, Field field, Object value)
			throws HgException {
		if (field.name.equals("COMMENT")) {
			connection.execute(new StringBuffer("comment on proc_param ").append(
					schema.name).append(".").append(name).append(".").append(
					row.get("PARAM_NAME")).append(" is ").append(
					SqlText.quote(value.toString())).toString());
		} else {
			// Updates only the row held in memory and sends nothing to the database.
			row.set(field.name, value);
		}
	}

	protected void afterLayout() {
		((RowSetTableModel) table.getModel()).columnIndexes = new int[] { 0, 1 };
	}

	public ArrayList getChildNodes() throws HgException {
		RowSet rows = connection.query("select PARAM_NAME, DATA_TYPE_NAME"
				+ " from sys.v_proc_param where schema_name="
				+ SqlText.quote(String.valueOf(schema)) + " and proc_name="
				+ SqlText.quote(String.valueOf(name)));
		ArrayList childNodes = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			String paramName=row.getString("PARAM_NAME");
			childNodes.add(new ExplorerNode(new SchemaObjectNode(manager,
					paramName, row.getString("DATA_TYPE_NAME"),
					connection)));
		}

		return childNodes;
	}

	/**
	 * Takes the display labels from the dictionary comments on the columns of V_PROC_PARAM. The
	 * query error is dropped, and the method then returns null instead of a map.
	 */
	public HashMap getDefaultValues() {
		try {
			RowSet rows = connection
					.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_PROC_PARAM'");
			HashMap map = new HashMap();
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				map.put(row.getString("COLUMN_NAME"), row
						.getString("COLUMN_COMMENT"));
			}

			return map;
		} catch (HgException e) {
		}

		return null;
	}
}
