/*
 * Lists and manages the views of one schema as a node of the explorer tree, all through the shared
 * connection. queryRows reads sys.v_view for the schema, narrowed by whereClause, and
 * getChildNodes wraps each row in an editor node. deleteRow, setValue and the SQL tool action send
 * drop, comment and create_sql statements, naming each view as schema.view.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * 视图: the views of a schema (sys.v_view). It creates views (ViewEditor), drops them, edits
 * their comment and shows their DDL; each view is a ViewEditor2 child.
 */
public class ViewManager extends ObjectNode {
	private SchemaItem schema;
	private ViewEditor editor;

	public ViewManager(VDBMgr manager, SchemaItem schema, DbConnection connection) {
		super(manager, connection, "视图");
		this.schema = schema;
	}

	/** The views of the schema matching the query condition, by name. */
	public RowSet queryRows() throws HgException {
		// The schema name is a bound parameter. whereClause is added only when non-empty, so with
		// none the text is "select * from sys.v_view where schema_name=? order by view_name".
		ArrayList values = new ArrayList();
		values.add(schema.name);
		return ParamStatement.query(connection, "select * from sys.v_view where schema_name=?"
				+ (whereClause.length() > 0 ? " and " + whereClause : "") + " order by view_name", values);
	}

	public ArrayList getChildNodes() throws HgException {
		RowSet rs = queryRows();
		ArrayList nodes = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			// Children are rebuilt from a fresh query on each call, one ExplorerNode per row, each
			// holding a ViewEditor2 for that row's VIEW_NAME.
			nodes.add(new ExplorerNode(new ViewEditor2(manager, schema, rs.get(i).getString("VIEW_NAME"), connection)));
		}
		return nodes;
	}

	protected void deleteRow(Row row) throws HgException {
		connection.execute("drop view " + schema.name + "." + row.getString("VIEW_NAME"));
	}

	/** Only COMMENT can be edited. */
	public void setValue(Row row, Field field, Object value) throws HgException {
		// Edits to any other field are ignored without error. String.valueOf turns a null value
		// into the text "null".
		if (field.name.equals("COMMENT")) {
			ArrayList values = new ArrayList();
			values.add(String.valueOf(value));
			ParamStatement.execute(connection, "comment on view " + schema.name + "."
					+ row.getString("VIEW_NAME") + " is ?", values);
		}
	}

	protected void onNew() {
		// One ViewEditor is created on the first New and reused by every later call.
		if (editor == null) {
			editor = new ViewEditor(schema, connection);
		}
		editor.openNew();
	}

	public ArrayList getColumnNames() throws HgException {
		// The columns shown come from the metadata of sys.v_view itself, minus SCHEMA_NAME, since
		// this node already fixes the schema.
		RowSet rs = connection.query("select column_name, data_type from sys.v_view_column"
				+ " where schema_name='SYS' and view_name='V_VIEW' and column_name <> 'SCHEMA_NAME'");
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			list.add(new Field(rs.get(i).getString("COLUMN_NAME"), rs.get(i).getInt("DATA_TYPE")));
		}
		return list;
	}

	protected String getPrefix() {
		return "sys.v_view";
	}

	/** "SQL" shows the DDL of the selected views, one create_sql call each. */
	protected ArrayList getToolActions() {
		ArrayList list = new ArrayList();
		list.add(new ToolAction("SQL", Resource.getIcon("sql"), this) {
			public void actionPerformed(ActionEvent e) {
				// The selected indices are used directly as positions in the model's row set.
				int[] rows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
				StringBuffer text = new StringBuffer();
				try {
					for (int i = 0; i < rows.length; i++) {
						ArrayList values = new ArrayList();
						values.add(schema.name + "." + rs.get(rows[i]).getString("VIEW_NAME"));
						// Every row the query returns is appended with a newline. The first
						// failure ends the loop and shows the error instead of the text.
						RowSet ddl = ParamStatement.query(connection, "select create_sql(?, 'view')", values);
						for (int j = 0; j < ddl.size(); j++) {
							text.append(ddl.getCellValue(j, 0)).append("\n");
						}
					}
					MessageDialogs.showText(text.toString());
				} catch (HgException ex) {
					ErrorDialog.show(ex);
				}
			}
		});
		return list;
	}
}
