/*
 * Lists the indexes of one schema from the sys.v_index view, optionally narrowed to a single table
 * through tableName. User actions become SQL on the panel's connection: drop index for deletion,
 * comment on index for edits of the COMMENT column, and create_sql queries to show index DDL.
 * Column metadata and column comments come from the SYS dictionary views for V_INDEX. New indexes
 * go through a dialog built on first use, which takes tableName and indexKind as they are at that
 * moment.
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

/**
 * 索引模块
 */
public class IndexPanel extends ObjectNode {
	public SchemaItem schema;
	// 新建索引对话框
	private CreateIndexDialog detailPanel;
	
	/**
	 * Index kinds handed to CreateIndexDialog through indexKind; MODE_OTHER is the default.
	 */
	public final static int MODE_NORMAL = 0;
	public final static int MODE_UNIQUE = 1;
	public final static int MODE_OTHER = 2;
	
	public int indexKind = MODE_OTHER;
	
	/**
	 * Empty means every index of the schema; a non-empty name narrows getFilter and switches
	 * refresh to the direct query path.
	 */
	public String tableName = "";

	public IndexPanel(VDBMgr owner, SchemaItem schema, DbConnection conn) {
		super(owner, conn, "索引");
		this.schema = schema;
		this.connection = conn;
		
		this.filterable = true;

	}

	public RowSet queryRows() throws HgException {
		StringBuffer sb = new StringBuffer("select * from sys.v_index");
		sb.append(buildWhereClause()).append(" order by index_name");
		return connection.query(sb.toString());
	}
	
	/**
	 * For schema S and tableName T this yields schema_name='S' and table_name='T'; with an empty
	 * tableName only the schema test remains.
	 */
	protected String getFilter() {
		StringBuffer sb = new StringBuffer("schema_name='")
				.append(schema.name).append("'");
		if (tableName.length() > 0) {
			sb.append(" and table_name='").append(tableName).append("'");
		}
		return sb.toString();
	}

	public void deleteRow(Row row) throws HgException {
		StringBuffer sb = new StringBuffer("drop index ");
		// The schema part comes from the SchemaItem's string form, not from its name field.
		sb.append(schema).append(".").append(row.getString("INDEX_NAME"));
		connection.execute(sb.toString());
	}

	public void setValue(Row r, Field f, Object newVal) throws HgException {
		// Only the COMMENT column is written back; an edit of any other column runs no SQL.
		if (f.name.equals("COMMENT")) {
			StringBuffer sb = new StringBuffer("comment on index ");
			sb.append(r.get("SCHEMA_NAME")).append(".")
			.append(r.get("INDEX_NAME"))
			.append(" is ").append(SqlText.quote(newVal.toString()));
			connection.execute(sb.toString());
			return;
		}
	}
	
	public ArrayList getChildNodes() throws HgException {
		StringBuffer sb = new StringBuffer("select * from sys.v_index");
		// Filters by schema only, so tableName does not narrow the child nodes; each index becomes
		// an ExplorerNode around a plain ObjectNode.
		sb.append(" where schema_name='").append(schema).append("'")
				.append(" order by index_name");

		RowSet rs = connection.query(sb.toString());
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			String iname = rs.get(i).getString("INDEX_NAME");
			list.add(new ExplorerNode(
					new ObjectNode(manager, connection, iname, true)));
		}
		return list;
	}
	
	private void initDetailPanel() {
		// Created once; later changes to tableName or indexKind do not reach an existing dialog.
		if (detailPanel == null) {
			detailPanel = new CreateIndexDialog(schema, tableName, connection, indexKind);
		}
	}

	protected void onNew() {
		initDetailPanel();
		detailPanel.openNew();
	}
	
	public ArrayList getColumnNames() throws HgException {
		// SCHEMA_NAME is left out, and each remaining column of SYS.V_INDEX becomes a Field of its
		// name and type code.
		StringBuffer sb = new StringBuffer("select column_name, data_type from sys.v_view_column")
		.append(" where schema_name='SYS' and view_name = 'V_INDEX' and column_name <> 'SCHEMA_NAME'");
		RowSet rs = connection.query(sb.toString());
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			Field field = new Field(r.getString("COLUMN_NAME"), r.getInt("DATA_TYPE"));
			list.add(field);
		}
		return list;
	}
	
	public HashMap getDefaultValues() {
		try {
			StringBuffer sb = new StringBuffer("select column_name, column_comment from sys.v_dic_column")
			.append(" where schema_name='SYS' and table_name='V_INDEX'");
			RowSet rs = connection.query(sb.toString());
			HashMap map = new HashMap();
			for (int i = 0; i < rs.size(); i++) {
				Row r = rs.get(i);
				map.put(r.getString("COLUMN_NAME"), r.getString("COLUMN_COMMENT"));
			}
			return map;
		} catch (HgException e) {
			// Callers get null, not an empty map, when the dictionary query fails.
			return null;
		}
	}
	
	protected ArrayList getToolActions() {
		ArrayList list = new ArrayList();
		list.add(new ToolAction("SQL", Resource.getIcon("sql"), this) {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				if (rows.length <= 0) return;
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				StringBuffer sb = new StringBuffer();
				try {
					// Two selected indexes A and B in schema S give select create_sql('S.A',
					// 'index') union all select create_sql('S.B', 'index'); the first cell of each
					// result row is then shown, one per line.
					for (int i = 0; i < rows.length; i++) {
						if (i > 0) sb.append(" union all ");
						sb.append("select ").append("create_sql('").append(schema.name).append(".");
						sb.append(rs.get(rows[i]).get("INDEX_NAME"));
						sb.append("', 'index')");
					}
					rs = connection.query(sb.toString());
					sb.setLength(0);
					for (int i = 0; i < rs.size(); i++) {
						sb.append(rs.getCellValue(i, 0)).append("\n");
					}
					MessageDialogs.showText(sb.toString());
				} catch (HgException ex) {
					ErrorDialog.show(ex);
				}
			}
		});
		
		return list;
	}

	protected String getPrefix() {
		return "sys.v_index";
	}
	
	public void refresh() {
		if (tableName.length() > 0) {
			try {
				// The new row set is swapped into the model directly and its size shown in
				// statusLabel; table.updateUI runs even after an error.
				RowSet rs = queryRows();
				((RowSetTableModel)table.getModel()).rowSet = rs;
				statusLabel.setText("查询到" + rs.size() + "条");
			} catch (HgException e) {
				ErrorDialog.show(e);
			}
			table.updateUI();
		} else {
			super.refresh();
		}
	}
	
	protected void afterLayout() {
		// 设置显示的列
		RowSetTableModel model = (RowSetTableModel)table.getModel();
		
		// Positions follow the column order of sys.v_index.
		model.columnIndexes = new int[] { 0, 1, 2, 3};
	}
}
