/*
 * Lists the sequences of one schema from the sys.v_sequence view and lets the user drop them, edit
 * their comments, create new ones through a SequenceDialog and view their generated DDL. Row
 * queries, child nodes and the SQL action are limited to the schema given at construction. Column
 * names and default values come from the catalog's description of V_SEQUENCE itself. The editor
 * dialog is built on first use and then reused.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class SequencePanel extends ObjectNode {
	public SchemaItem schema;
	private SequenceDialog editor;
	public SequencePanel(VDBMgr mgr, SchemaItem schema, DbConnection conn) {
		super(mgr, conn, "序列");
		this.schema = schema;
	}
	public RowSet queryRows() throws HgException {
		StringBuffer sql = new StringBuffer("select * from sys.v_sequence");
		// Ordering by sequence_name keeps rows in a stable alphabetical order between refreshes.
		sql.append(buildWhereClause());
		sql.append(" order by sequence_name");
		return connection.query(sql.toString());
	}
	protected String getFilter() {
		// For a schema named SALES this yields schema_name='SALES'.
		return new StringBuffer("schema_name='").append(schema.name).append("'").toString();
	}
	public void deleteRow(Row row) throws HgException {
		connection.execute(new StringBuffer("drop sequence ").append(schema).append(".").append(row.getString("SEQUENCE_NAME")).toString());
	}
	public void setValue(Row row, Field field, Object value) throws HgException {
		String s;
		// Only the COMMENT field issues a statement; other fields return without touching the
		// database. The schema comes from the row's own SCHEMA_NAME column, and SqlText.quote
		// wraps the new text as a literal. A null value throws at toString.
		if (field.name.equals("COMMENT")) {
			s = String.valueOf(row.get("SCHEMA_NAME"));
			connection.execute(new StringBuffer("comment on sequence ").append(s).append(".").append(row.get("SEQUENCE_NAME")).append(" is ").append(SqlText.quote(value.toString())).toString());
			return;
		}
	}
	public ArrayList getChildNodes() throws HgException {
		RowSet rs = connection.query(new StringBuffer("select * from sys.v_sequence where schema_name='").append(schema).append("' order by sequence_name").toString());
		ArrayList ret = new ArrayList();
        String s;
        for (int i=0; i<rs.size(); ++i) {
            s = rs.get(i).getString("SEQUENCE_NAME");
            // Each sequence name becomes its own ObjectNode wrapped in an ExplorerNode, in the
            // query's name order.
            ret.add(new ExplorerNode(new ObjectNode(manager, connection, s, true)));
        }
		return ret;
	}
	private void ensureEditor() {
		if (editor == null) {
			editor = new SequenceDialog(schema, connection);
		}
	}
	protected void onNew() {
        ensureEditor();
		editor.openNew();
	}
	public ArrayList getColumnNames() throws HgException {
		StringBuffer sql = new StringBuffer();
		// SCHEMA_NAME is left out because every row shown here shares the one schema.
		sql.append("select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_SEQUENCE' and column_name <> 'SCHEMA_NAME'");
		RowSet rs = connection.query(sql.toString());
		ArrayList list = new ArrayList();
		Row row;
		for (int i = 0; i < rs.size(); ++i) {
			row = rs.get(i);
			list.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
		}
		return list;
	}
	public HashMap getDefaultValues() {
		HashMap map;
		try {
			RowSet rs = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_SEQUENCE'");
			map = new HashMap();
			Row row;
			for (int i = 0; i < rs.size(); ++i) {
				row = rs.get(i);
				map.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
			}
		} catch (HgException e) {
			// A failed catalog query yields null rather than an empty map, so callers must check
			// for null.
			return null;
		}
		return map;
	}
	protected ArrayList getToolActions() {
		ArrayList list = new ArrayList();
		list.add(new ToolAction("SQL", Resource.getIcon("sql"), this) {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				StringBuffer sql = new StringBuffer();
				try {
					for (int i = 0; i < rows.length; ++i) {
						if (i > 0) {
							sql.append(" union all ");
						}
						// With rows A and B selected in schema S the text becomes select
						// create_sql('S.A', 'sequence') union all select create_sql('S.B',
						// 'sequence'), giving one result row per sequence.
						sql.append("select ").append("create_sql('").append(schema.name).append(".").append(rs.get(rows[i]).get("SEQUENCE_NAME")).append("', 'sequence')");
					}
					rs = connection.query(sql.toString());
					sql.setLength(0);
					for (int i = 0; i < rs.size(); ++i) {
						// The first column of each result row holds the DDL text, and the rows are
						// joined by newlines for display.
						sql.append(rs.getCellValue(i, 0)).append("\n");
					}
					MessageDialogs.showText(sql.toString());
				} catch (HgException ee) {
					ErrorDialog.show(ee);
				}
			}

		});
		return list;
	}
	protected String getPrefix() {
		return "sys.v_sequence";
	}
	protected void afterLayout() {
		RowSetTableModel model = (RowSetTableModel)table.getModel();
		model.columnIndexes = new int[]{0,1,2,3,4,5,6,7,8};
	}
}
