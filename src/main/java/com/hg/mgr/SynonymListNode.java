/*
 * Lists the synonyms of one schema from sys.v_synonym and manages them. queryRows appends the
 * inherited buildWhereClause and sorts by synonym_name, and getFilter supplies a schema_name
 * condition. Deletes drop a synonym by its schema-qualified name, and COMMENT edits issue a
 * comment statement. New synonyms come from a SynonymDialog that is created once. The SQL tool
 * action shows the create statements of the selected synonyms.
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

public class SynonymListNode extends ObjectNode {
	public SchemaItem schema;
	/**
	 * Created on the first onNew call and reused after that.
	 */
	private SynonymDialog privView;

	public SynonymListNode(VDBMgr manager, SchemaItem schema,
			DbConnection connection) {
		super(manager, connection, "同义词");
		this.schema = schema;
	}

	public RowSet queryRows() throws HgException {
		StringBuffer sql = new StringBuffer("select * from sys.v_synonym");
		sql.append(buildWhereClause());
		sql.append(" order by synonym_name");

		return connection.query(sql.toString());
	}

	protected String getFilter() {
		return new StringBuffer("schema_name=").append(
				SqlText.quote(String.valueOf(this.schema.name))).toString();
	}

	public void deleteRow(Row row) throws HgException {
		// Qualifies the name with the schema's toString, while getFilter and the SQL action use
		// schema.name.
		connection.execute(new StringBuffer("drop synonym ")
				.append(schema).append(".").append(
						row.getString("SYNONYM_NAME")).toString());
	}

	public void setValue(Row row, Field field, Object value)
			throws HgException {
		// Edits to fields other than COMMENT are neither executed nor stored in the row.
		if (field.name.equals("COMMENT")) {
			connection.execute(new StringBuffer("comment on synonym ").append(
					row.get("SCHEMA_NAME")).append(".").append(
					row.get("SYNONYM_NAME")).append(" is ").append(
					SqlText.quote(value.toString())).toString());
		}
	}

	public ArrayList getChildNodes() throws HgException {
		RowSet rows = connection.query("select * from sys.v_synonym where schema_name="
				+ SqlText.quote(String.valueOf(schema)) + " order by synonym_name");
		ArrayList childNodes = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			String name = rows.get(i).getString("SYNONYM_NAME");
			// Each synonym becomes an ObjectNode made from its name and the flag true.
			childNodes.add(new ExplorerNode(new ObjectNode(manager,
					connection, name, true)));
		}

		return childNodes;
	}

	private void ensurePrivView() {
		if (this.privView == null) {
			this.privView = new SynonymDialog(schema, connection);
		}
	}

	protected void onNew() {
		ensurePrivView();
		privView.openNew();
	}

	public ArrayList getColumnNames() throws HgException {
		// Leaves out SCHEMA_NAME because the node already covers a single schema. Each remaining
		// column becomes a Field with its numeric data type.
		StringBuffer sql = new StringBuffer(
				"select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_SYNONYM' and column_name <> 'SCHEMA_NAME'");
		RowSet rows = connection.query(sql.toString());
		ArrayList columns = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			columns.add(new Field(row.getString("COLUMN_NAME"), row
					.getInt("DATA_TYPE")));
		}

		return columns;
	}

	/**
	 * Reads the labels in the same way as ProcListNode, here from V_SYNONYM's comments, and
	 * returns null when the query fails.
	 */
	public HashMap getDefaultValues() {
		try {
			RowSet rows = connection
					.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_SYNONYM'");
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

	protected ArrayList getToolActions() {
		ArrayList actions = new ArrayList();
		actions.add(new ToolAction("SQL", Resource.getIcon("sql"), SynonymListNode.this) {
			public void actionPerformed(ActionEvent e) {

				int[] rowsNdx = table.getSelectedRows();
				RowSet rows= ((RowSetTableModel)table.getModel()).rowSet;
				StringBuffer sql = new StringBuffer();
				try {
					// one create_sql call per selected synonym, combined into one query
					for (int i = 0; i < rowsNdx.length; i++) {
						if (i > 0) {
							sql.append(" union all ");
						}
						sql.append("select ").append("create_sql(");
						sql.append(SqlText.quote(String.valueOf(schema.name) + "."
								+ rows.get(rowsNdx[i]).get("SYNONYM_NAME")));
						sql.append(", 'synonym')");
					}

					RowSet rs = connection.query(sql.toString());
					// Reuses the buffer to gather the first column of each result row, one per
					// line, for the text dialog.
					sql.setLength(0);
					for (int i = 0; i < rs.size(); i++) {
						sql.append(rs.getCellValue(i, 0)).append("\n");
					}
					MessageDialogs.showText(sql.toString());
				} catch (HgException ex) {
					ErrorDialog.show(ex);
				}
			}
		});
		return actions;
	}

	protected String getPrefix(){
		return "sys.v_synonym";
	}

	protected void afterLayout() {
		RowSetTableModel m=(RowSetTableModel)table.getModel();
		// Sets the model's column indexes to the first three columns of the row set.
		m.columnIndexes= new int[]{0,1,2};
	}
}
