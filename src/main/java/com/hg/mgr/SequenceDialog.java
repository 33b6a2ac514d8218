/*
 * Collects a name, start value and step, and builds "create sequence SCHEMA.NAME start with ?
 * increment by ?" with the schema taken from its toString. The start and step are bound as Long
 * parameters through ParamStatement. On success it reports and hides the dialog; any failure is
 * shown and the dialog stays open.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.util.ArrayList;

/**
 * 序列对话框: creates a sequence in a schema, "create sequence S.N start with ? increment by ?",
 * the start value and step going in as parameters.
 */
public class SequenceDialog extends BaseEditDialog {
	protected SchemaItem schema;

	public SequenceDialog(SchemaItem schema, DbConnection connection) {
		super(connection);
		this.schema = schema;
		objectLabel = "序列";
	}

	protected void initFields() {
		items.add(new FormField("name", "名称", new InputField()));
		items.add(new FormField("start", "开始值", new InputField("1")));
		items.add(new FormField("increment", "步长", new InputField("1")));
	}

	protected void setDialogSize() {
		setSize(380, 150);
	}

	protected String getObjectName() {
		return getValue("name");
	}

	protected String buildSql() {
		// Only the two numbers are parameters; the schema and the typed name are spliced into the
		// text as given.
		return "create sequence " + schema + "." + getValue("name") + " start with ? increment by ?";
	}

	protected void executeCreate() {
		try {
			ArrayList values = new ArrayList();
			// A value such as " 5 " is trimmed to 5, while "" or "1.5" throws
			// NumberFormatException, which the catch below shows.
			values.add(Long.valueOf(getValue("start").trim()));
			values.add(Long.valueOf(getValue("increment").trim()));
			ParamStatement.execute(connection, buildSql(), values);
			showMessage(objectLabel + getObjectName() + "创建成功");
			setVisible(false);
		} catch (Exception e) {
			showError(e);
		}
	}
}
