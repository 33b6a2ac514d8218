/*
 * Editor node for one account's roles and privileges, with name used as the user in every
 * statement. createPanel puts the parent's role list, filled by queryRows, and a privilege tab
 * into a tabbed pane. Roles are granted one by one from a selection dialog in onNew and revoked
 * one by one in deleteRow. Privileges come from sys.v_user_privilege. They are granted through a
 * GrantDialog built once and reused, revoked in bulk from the selected rows, or edited in place,
 * where each cell edit issues a grant. After each toolbar action the privilege table is queried
 * again.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * 角色权限编辑器
 */
public class RolePrivilegeEditor extends ObjectNode {

    /**
     * Built in buildPrivilegePanel. refreshPrivilegeTable and the revoke button both read its
     * model's rowSet, so they need the panel to exist first.
     */
    JTable privilegeTable;
    private StatusLabel privilegeStatus;
    GrantDialog grantDialog;

    public RolePrivilegeEditor(VDBMgr manager, String roleName, DbConnection connection) {
        super(manager, connection, roleName, true);
    }

    /**
     * For example, name U gives the filter user_name='U'.
     */
    protected String getFilter() {
        return new StringBuffer("user_name='").append(name).append("'").toString();
    }

    public RowSet queryRows() throws HgException {
        StringBuffer query = new StringBuffer("select role_name from sys.v_user_role");
        query.append(buildWhereClause());
        return connection.query(query.toString());
    }

    public JComponent createPanel() throws HgException {
        JTabbedPane tabbedPane = new JTabbedPane();
        JComponent rolePanel;
        // A failure here is shown and replaced by an empty panel so the privilege tab still
        // appears. Errors from buildPrivilegePanel, however, propagate out of createPanel.
        try {
            rolePanel = super.createPanel();
        } catch (Exception x) {
            ErrorDialog.show(null, x);
            rolePanel = new JPanel();
        }
        tabbedPane.addTab("角色", Resource.getIcon("role"), rolePanel);
        tabbedPane.addTab("权限", Resource.getIcon("privilege"), buildPrivilegePanel());
        component = tabbedPane;
        return tabbedPane;
    }

    final void refreshPrivilegeTable() {
        try {
            RowSet rows = queryPrivileges();
            ((RowSetTableModel) privilegeTable.getModel()).rowSet = rows;
            privilegeStatus.setText(new StringBuffer("查询到").append(rows.size()).append("条").toString());
        } catch (HgException x) {
            ErrorDialog.show(null, x);
        }
        privilegeTable.updateUI();
    }

    private void ensureGrantDialog() {
        if (grantDialog == null) {
            grantDialog = new GrantDialog(connection);
            // userName and mode are set only when the dialog is first created, and every later
            // call reuses the same instance.
            grantDialog.userName = name;
            grantDialog.mode = 0;
        }
    }

    final void showGrantDialog() {
        ensureGrantDialog();
        grantDialog.setVisible(true);
    }

    private JPanel buildPrivilegePanel() throws HgException {
        JPanel privilegePanel = new JPanel(new BorderLayout());
        JToolBar toolBar1 = new JToolBar();
        toolBar1.setRollover(true);
        privilegePanel.add(toolBar1, BorderLayout.NORTH);

        JButton button5 = new JButton(Resource.getIcon("privilege"));
        button5.setToolTipText("授权");
        button5.addActionListener(new com.hg.swing.ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                // The table is queried again as soon as the grant dialog returns, whether or not
                // anything was granted.
                showGrantDialog();
                refreshPrivilegeTable();
            }
        });
        toolBar1.add(button5);
        JButton button6 = new JButton(Resource.getIcon("delete"));
        button6.setToolTipText("回收权限");
        button6.addActionListener(new com.hg.swing.ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                // With nothing selected, the button returns before asking for confirmation.
                if (privilegeTable.getSelectedRows().length == 0)
                    return;
                if (JOptionPane.showConfirmDialog(null, "确实要回收权限吗?", "回收权限", JOptionPane.YES_NO_OPTION)
                        == JOptionPane.YES_OPTION) {
                    int[] selRows = privilegeTable.getSelectedRows();
                    RowSet rows = ((RowSetTableModel)privilegeTable.getModel()).rowSet;
                    StringBuffer privileges = new StringBuffer("revoke ");
                    // Selected privileges are joined with commas into one statement. For example,
                    // P1 and P2 for user U give "revoke P1,P2 from user U". A row that cannot be
                    // read is reported and left out.
                    for (int i = 0; i < selRows.length; i++) {
                        try {
                            Row row = rows.get(selRows[i]);
                            if (i > 0)
                                privileges.append(",");
                            privileges.append(row.get("PRIVILEGE_NAME"));
                        } catch (HgException x) {
                            ErrorDialog.show(x);
                        }
                    }
                    privileges.append(" from user ").append(name);
                    try {
                        connection.execute(privileges.toString());
                        JOptionPane.showMessageDialog(null, "回收权限完成");
                    } catch (HgException x) {
                        ErrorDialog.show(x);
                    }
                    // The table is refreshed whether the revoke succeeded or failed.
                    refreshPrivilegeTable();
                }
            }
        });
        toolBar1.add(button6);

        RowSet privilegeRows = queryPrivileges();
        RowSetTableModel model = new RowSetTableModel(privilegeRows);
        // Maps each column name of V_USER_PRIVILEGE to its dictionary comment, and the map is
        // handed to the table model.
        RowSet labelRows = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_USER_PRIVILEGE'");
        HashMap labels = new HashMap();
        for (int i = 0; i < labelRows.size(); i++) {
            Row row = labelRows.get(i);
            labels.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
        }
        model.comments = labels;
        model.editableColumns = new int[]{0, 1, 3};
        // Each edit issues a grant built from the edited value for the edited field and the row's
        // current PRIVILEGE_NAME or CONDITION for the other. Nothing is revoked first.
        model.listener = new NoOpListener() {
            // For example, changing CONDITION to C on a row whose privilege is P, for user U,
            // executes "grant P to user U on C". An error here propagates out of onChange.
            public void onChange(Row row, Field field, Object value) throws HgException {
                StringBuffer grant = new StringBuffer("grant ");
                grant.append(field.name.equals("PRIVILEGE_NAME") ? value : row.get("PRIVILEGE_NAME"));
                grant.append(" to user ");
                grant.append(name);
                grant.append(" on ");
                grant.append(field.name.equals("CONDITION") ? value : row.get("CONDITION"));
                connection.execute(grant.toString());
            }
        };
        privilegeTable = new JTable(model);
        privilegeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        privilegeTable.setRowHeight(20);
        privilegePanel.add(new JScrollPane(privilegeTable), BorderLayout.CENTER);
        // The status line starts with the row count from the initial query, and
        // refreshPrivilegeTable updates it later.
        privilegeStatus = new StatusLabel(
                new StringBuffer("查询到").append(privilegeRows.size()).append("条").toString());
        privilegePanel.add(privilegeStatus, BorderLayout.SOUTH);

        return privilegePanel;
    }
    private RowSet queryPrivileges() throws HgException {
        StringBuffer query = new StringBuffer("select privilege_name, condition from sys.v_user_privilege");
        // For example, name U gives "select privilege_name, condition from sys.v_user_privilege
        // where user_name = 'U'".
        query.append(" where user_name = '").append(name).append("'");
        return connection.query(query.toString());
    }
    public void deleteRow(Row row) throws HgException {
        // For example, role R and name U give "revoke role R from U", with no "user" keyword,
        // unlike the privilege revoke.
        connection.execute(new StringBuffer("revoke role ").append(
                row.get("ROLE_NAME")).append(" from ").append(name).toString());
    }

    protected void onNew() throws HgException {
        // The dialog lists every role. Each selected role is granted in its own statement, and if
        // one statement throws, the remaining roles are not granted.
        RowSelectDialog roleDlg = new RowSelectDialog(connection, "select role_name from sys.v_role");
        roleDlg.setVisible(true);
        if (!roleDlg.accepted)
            return;
        int[] sels = roleDlg.table.getSelectedRows();
        for (int i = 0; i < sels.length; i++) {
            connection.execute(new StringBuffer("grant role ").append(
                    roleDlg.rows.get(sels[i]).getString("ROLE_NAME")).append(" to ").append(name).toString());
        }
    }

}
