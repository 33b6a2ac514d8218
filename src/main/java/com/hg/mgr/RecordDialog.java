package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录对话框: a form with one field per column of a table, view or entity. It inserts a new or
 * copied row, or, in batch mode, sets the filled columns of every row matching whereClause. The
 * values go to the database as statement parameters.
 */
public class RecordDialog extends BaseEditDialog {
	/** The condition of a batch edit, e.g. " where a=1" ("" for every row). */
	public String whereClause = "";
	private String tableName;
	private ArrayList fields;
	private boolean batch;

	public RecordDialog(String schema, String table, ArrayList fields, DbConnection connection) {
		this(schema, table, fields, connection, false);
	}

	/**
	 * @param schema the schema, or null or "" when table is already qualified
	 * @param fields the columns, Field objects
	 * @param batch true for a batch edit (update) dialog, false for an insert dialog
	 */
	public RecordDialog(String schema, String table, ArrayList fields, DbConnection connection,
			boolean batch) {
		this.connection = connection;
		this.tableName = schema == null || schema.length() == 0 ? table : schema + "." + table;
		this.fields = fields;
		this.batch = batch;
		objectLabel = "记录";
		showCancel = true;
		buildLayout();
	}

	protected void initFields() {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			items.add(new FormField(f.name, f.name, new InputField()));
		}
	}

	protected void setDialogSize() {
		setSize(380, Math.min(600, 110 + 28 * fields.size()));
	}

	protected String getObjectName() {
		return "";
	}

	/** Opens the dialog empty; OK sets the filled columns of the rows matching whereClause. */
	public void showBatchEdit() {
		fill(null);
		mode = MODE_EDIT;
		setTitle("批量修改" + tableName);
		setVisible(true);
	}

	/** Opens the dialog holding the values of row (empty for null); OK inserts a row. */
	public void openWithRow(Row row) {
		fill(row);
		super.openWithRow(row);
	}

	private void fill(Row row) {
		for (int i = 0; i < items.size(); i++) {
			FormField item = (FormField) items.get(i);
			item.setValue(row == null ? "" : row.getString(item.name, ""));
		}
	}

	/** The filled items: the columns given a value. */
	private List filledItems() {
		ArrayList filled = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			FormField item = (FormField) items.get(i);
			if (item.getValue().length() > 0) {
				filled.add(item);
			}
		}
		return filled;
	}

	/**
	 * "update T set A=?, B=? where ..." in batch mode, else "insert into T(A, B) values(?, ?)",
	 * over the filled columns.
	 */
	protected String buildSql() {
		List filled = filledItems();
		StringBuffer sb = new StringBuffer();
		if (batch) {
			sb.append("update ").append(tableName).append(" set ");
			for (int i = 0; i < filled.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(((FormField) filled.get(i)).name).append("=?");
			}
			sb.append(whereClause == null ? "" : whereClause);
		} else {
			StringBuffer values = new StringBuffer();
			sb.append("insert into ").append(tableName).append("(");
			for (int i = 0; i < filled.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(((FormField) filled.get(i)).name);
				values.append(i > 0 ? ", " : "").append("?");
			}
			sb.append(") values(").append(values).append(")");
		}
		return sb.toString();
	}

	/** Runs buildSql with the filled values; hides the dialog on success, shows the error otherwise. */
	protected void executeCreate() {
		List filled = filledItems();
		try {
			if (filled.isEmpty()) {
				throw new HgException("没有填写任何字段");
			}
			ArrayList values = new ArrayList();
			for (int i = 0; i < filled.size(); i++) {
				values.add(((FormField) filled.get(i)).getValue());
			}
			int count = ParamStatement.execute(connection, buildSql(), values);
			showMessage((batch ? "修改了" : "插入了") + Math.max(count, 0) + "条记录");
			setVisible(false);
		} catch (Exception e) {
			showError(e);
		}
	}
}
