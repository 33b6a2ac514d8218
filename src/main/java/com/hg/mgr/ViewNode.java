/*
 * Shows one view of a schema as a table node whose rows come from the view itself, optionally
 * narrowed by the where text. Its tree children are the view's columns. Column metadata and
 * comments are read from the system catalog for that schema and view name. Adding and deleting
 * rows are switched off.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewNode extends ObjectNode {
	public SchemaItem schema;

	public ViewNode(VDBMgr vdbmgr, SchemaItem schema, String viewName,
			DbConnection conn) {
		super(vdbmgr, conn, viewName);
		this.schema = schema;
		addEnabled = false;
		deleteEnabled = false;
	}

	public ArrayList getChildNodes() throws HgException {
		// Each column of the view becomes an ExplorerNode over a TypedField typed as VARCHAR,
		// whatever the column's data type in the catalog.
		String sql = "select * from sys.v_view_column "
				+ "where schema_name='" + this.schema + "' and view_name='"
				+ this.name + "'";
		RowSet rs = connection.query(sql);
		ArrayList list = new ArrayList();

		for (int i = 0; i < rs.size(); i++) {
			String columnName = rs.get(i).getString("COLUMN_NAME");
			ExplorerNode node = new ExplorerNode(new TypedField(manager,
					columnName, Types.VARCHAR, connection));
			list.add(node);
		}

		return list;
	}

	protected String getPrefix() {
		// Gives schema name, a dot and view name, for example APP.ORDERS for view ORDERS in schema
		// APP.
		StringBuffer buf = new StringBuffer(String.valueOf(this.schema.name));
		buf.append(".").append(this.name);
		return buf.toString();
	}

    public RowSet queryRows() throws HgException {
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append(schema).append(".").append(this.name);
        // The where text is appended as is, and only when it is non-empty. Without it every row of
        // the view is returned.
        if (this.whereClause.length() > 0) sql.append(" where ").append(this.whereClause);
        return this.connection.query(sql.toString());
    }
    
    public ArrayList getColumnNames() throws HgException {
		// Lists the view's columns with their numeric data types, leaving out SCHEMA_NAME.
		StringBuffer buf = new StringBuffer(
				"select column_name, data_type from sys.v_view_column where schema_name='");
		buf.append(this.schema.name);
		buf.append("' and view_name = '");
		buf.append(this.name).append("'");
		buf.append(" and column_name <> 'SCHEMA_NAME'");

		RowSet rs = this.connection.query(buf.toString());
		ArrayList list = new ArrayList();

		for (int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			list.add(new Field(row.getString("COLUMN_NAME"), row
					.getInt("DATA_TYPE")));
		}

		return list;
	}

	/**
	 * Maps column names to their catalog comments for this view, or returns null if the query
	 * fails.
	 */
	public HashMap getDefaultValues() {
		try {
			StringBuffer sqlBuf = new StringBuffer(
					"select column_name, column_comment from sys.v_dic_column where schema_name='");
			sqlBuf.append(this.schema).append("' and table_name='").append(
					this.name).append("'");
			RowSet rs = connection.query(sqlBuf.toString());
			HashMap map = new HashMap();

			for (int i = 0; i < rs.size(); i++) {
				Row row = rs.get(i);
				map.put(row.getString("COLUMN_NAME"), row
						.getString("COLUMN_COMMENT"));
			}

			return map;
		} catch (HgException ex) {
			return null;
		}
	}
}
