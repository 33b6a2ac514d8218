package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

/**
 * 角色对话框: creates a role ("create role NAME"), the role twin of CreateUserDialog.
 */
public class RoleDialog extends BaseEditDialog {

	public RoleDialog(DbConnection connection) {
		super(connection);
		objectLabel = "角色";
	}

	protected void initFields() {
		items.add(new FormField("name", "名称", new InputField()));
	}

	protected void setDialogSize() {
		setSize(380, 100);
	}

	protected String getObjectName() {
		return getValue("name");
	}

	protected String buildSql() {
		return "create role " + getValue("name");
	}
}
