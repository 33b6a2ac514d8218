package com.hg.mgr;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.util.ArrayList;

/**
 * 数据库对话框: creates a database, "create database NAME url ? [charset ?]", with the columns
 * DatabaseMgr lists (DB_NAME, DB_URL, DB_CHARSET); the url and charset go in as parameters.
 */
public class DatabaseDialog extends BaseEditDialog {

	/**
	 * @param name the name the form starts with ("" for none)
	 */
	public DatabaseDialog(DbConnection connection, String name) {
		super(connection);
		objectLabel = "数据库";
		setValue("DB_NAME", name);
	}

	protected void initFields() {
		items.add(new FormField("DB_NAME", "名称", new InputField()));
		items.add(new FormField("DB_URL", "URL", new InputField()));
		items.add(new FormField("DB_CHARSET", "字符集", new CharsetComboBox()));
	}

	protected void setDialogSize() {
		setSize(380, 150);
	}

	protected String getObjectName() {
		return getValue("DB_NAME");
	}

	protected String buildSql() {
		return "create database " + getValue("DB_NAME") + " url ?"
				+ (getValue("DB_CHARSET").length() > 0 ? " charset ?" : "");
	}

	protected void executeCreate() {
		try {
			ArrayList values = new ArrayList();
			values.add(getValue("DB_URL"));
			if (getValue("DB_CHARSET").length() > 0) {
				values.add(getValue("DB_CHARSET"));
			}
			ParamStatement.execute(connection, buildSql(), values);
			showMessage(objectLabel + getObjectName() + "创建成功");
			setVisible(false);
		} catch (Exception e) {
			showError(e);
		}
	}
}
