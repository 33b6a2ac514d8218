package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;

/**
 * 授权对话框: grants a privilege to a user or a role, "grant PRIV to user|role NAME on
 * CONDITION", the form RolePrivilegeEditor uses for an edited privilege row.
 */
public class GrantDialog extends SqlStringFormatter {
	/** The user or role granted to. */
	public String userName;
	/** 0 grants to a user, 1 to a role. */
	public int mode;
	private DbConnection connection;

	public GrantDialog(DbConnection connection) {
		this.connection = connection;
		EditableComboBox privileges = new EditableComboBox();
		privileges.addItem("SELECT");
		privileges.addItem("INSERT");
		privileges.addItem("UPDATE");
		privileges.addItem("DELETE");
		privileges.addItem("CREATE");
		privileges.addItem("DROP");
		privileges.addItem("ALTER");
		privileges.setEditable(true);
		items.add(new FormField("privilege", "权限", privileges));
		items.add(new FormField("condition", "条件", new InputField()));
		getContentPane().add(createTablePanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setTitle("授权");
		setSize(380, 130);
		centerOnScreen();
		setModal(true);
	}

	/** The grant statement, e.g. "grant SELECT to user U on schema_name='S'". */
	public String buildSql() {
		StringBuffer sb = new StringBuffer("grant ");
		sb.append(getValue("privilege"));
		sb.append(mode == 0 ? " to user " : " to role ").append(userName);
		if (getValue("condition").length() > 0) {
			sb.append(" on ").append(getValue("condition"));
		}
		return sb.toString();
	}

	/** Runs the grant; the dialog closes only when it succeeds. */
	public void confirm() {
		try {
			connection.execute(buildSql());
			super.confirm();
		} catch (Exception e) {
			showError(e);
		}
	}
}
