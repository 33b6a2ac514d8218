package com.hg.mgr;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.util.ArrayList;

/**
 * 角色节点: one role under RoleListPanel. It lists the users holding the role (sys.v_user_role);
 * deleting a row revokes the role from that user, and "new" grants a privilege to the role.
 */
public class RolePanel extends ObjectNode {
	private GrantDialog grantDialog;

	public RolePanel(VDBMgr manager, String roleName, DbConnection connection) {
		super(manager, connection, roleName, true);
		queryEnabled = false;
	}

	public RowSet queryRows() throws HgException {
		ArrayList values = new ArrayList();
		values.add(name);
		return ParamStatement.query(connection,
				"select user_name from sys.v_user_role where role_name=? order by user_name", values);
	}

	protected void deleteRow(Row row) throws HgException {
		connection.execute("revoke role " + name + " from " + row.getString("USER_NAME"));
	}

	protected void onNew() throws HgException {
		if (grantDialog == null) {
			grantDialog = new GrantDialog(connection);
			grantDialog.userName = name;
			grantDialog.mode = 1;
		}
		grantDialog.setVisible(true);
	}
}
