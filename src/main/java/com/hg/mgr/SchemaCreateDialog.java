package com.hg.mgr;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.util.ArrayList;

/**
 * Creates a file-backed schema (XML, TXT, EXCEL, BIN, HTML):
 * "create schema N type F url ? [charset ?]", the url and charset going in as parameters.
 */
public class SchemaCreateDialog extends SchemaDialog {

	public SchemaCreateDialog(String format, DbConnection connection) {
		super(format, connection);
	}

	public void initFields() {
		super.initFields();
		items.add(new FormField("url", "URL", new InputField()));
		items.add(new FormField("charset", "字符集", new CharsetComboBox()));
	}

	protected void setDialogSize() {
		setSize(380, 150);
	}

	protected String buildSql() {
		return "create schema " + getValue("name") + " type " + schemaName.toLowerCase() + " url ?"
				+ (getValue("charset").length() > 0 ? " charset ?" : "");
	}

	protected void executeCreate() {
		try {
			ArrayList values = new ArrayList();
			values.add(getValue("url"));
			if (getValue("charset").length() > 0) {
				values.add(getValue("charset"));
			}
			ParamStatement.execute(connection, buildSql(), values);
			showMessage(objectLabel + getObjectName() + "创建成功");
			setVisible(false);
		} catch (Exception e) {
			showError(e);
		}
	}
}
