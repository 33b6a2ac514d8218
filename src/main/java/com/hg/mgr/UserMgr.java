/*
 * Manages database users as an ObjectNode: rows come from sys.v_user, edits become alter user,
 * deletes become drop user, and new entries go through a lazily created CreateUserDialog. Column
 * titles come from column comments in sys.v_dic_column. Each user becomes a child node holding a
 * RolePrivilegeEditor, and the password and schema columns are edited with a password field and a
 * schema combo.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;

/**
 * 管理数据库用户
 *
 */
public class UserMgr extends ObjectNode {

  private CreateUserDialog createDialog;

  public UserMgr(VDBMgr mgr, DbConnection conn) {
    super(mgr, conn, "用户");
    connection = conn;
  }

  @Override
  public RowSet queryRows() throws HgException {
    // Password is selected as an empty string, so stored passwords are not shown and any text
    // typed there is a new value. The select order, user_name, password, schema_name, gives the
    // column indexes 0, 1 and 2 used in afterLayout.
    StringBuffer sb = new StringBuffer("select user_name, '' password, schema_name from sys.v_user");
    // whereClause comes from the superclass and is added after where only when non-empty.
    if (whereClause.length() > 0) {
      sb.append(" where ").append(whereClause);
    }
    sb.append(" order by user_name");
    return connection.query(sb.toString());
  }

  @Override
  public void deleteRow(Row row) throws HgException {
    // For user U1 this runs "drop user U1".
    StringBuffer sb = new StringBuffer("drop user ");
    sb.append(row.getString("USER_NAME"));
    connection.execute(sb.toString());
  }

  @Override
  public void setValue(Row row, Field f, Object newVal) throws HgException {
    // For example, setting PASSWORD to p for user U1 runs "alter user U1 set  password p"; a
    // SCHEMA_NAME edit appends " schema" and the value instead.
    StringBuffer sb = new StringBuffer("alter user ");
    sb.append(row.get("USER_NAME"));
    sb.append(" set ");
    if (f.name.equals("PASSWORD")) {
      sb.append(" password ").append(newVal);
    }
    if (f.name.equals("SCHEMA_NAME")) {
      sb.append(" schema ").append(newVal);
    }
    String code = "";
    connection.execute(sb.toString());
  }

  EditableComboBox schemaCombo;
  /**
   * The schema combo is built once on first use and reused for the table editor.
   */
  EditableComboBox getSchemaCombo() {
    if (schemaCombo == null) {
      schemaCombo = SchemaPanel.buildSchemaList(connection);
    }
    return schemaCombo;
  }

  @Override
  protected void afterLayout() {
    RowSetTableModel tm = (RowSetTableModel) table.getModel();
    // only the first column (user name) is marked
    tm.readOnlyColumns = new int[1];
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JPasswordField()));
    table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(getSchemaCombo()));
  }

  @Override
  public ArrayList getChildNodes() throws HgException {
    // Each user row becomes one child node whose RolePrivilegeEditor gets the user name and this
    // connection.
    String sql = "select user_name, schema_name from sys.v_user";
    RowSet rs = connection.query(sql);
    ArrayList cl = new ArrayList();
    for (int i = 0; i < rs.size(); i++) {
      String userName = rs.get(i).getString("USER_NAME");
      RolePrivilegeEditor rpe = new RolePrivilegeEditor(manager, userName, connection);
      cl.add(new ExplorerNode(rpe));
    }
    return cl;
  }

  /**
   * Lists the V_USER columns from sys.v_view_column, leaving out SCHEMA_NAME, as Fields holding
   * each column's name and integer data type.
   */
  public ArrayList getColumnNames() throws HgException {
    StringBuffer sb = new StringBuffer("select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name='V_USER'");
    sb.append(" and column_name <> 'SCHEMA_NAME'");
    RowSet rs = connection.query(sb.toString());
    ArrayList r = new ArrayList();
    for (int i = 0; i < rs.size(); i++) {
      Row x = rs.get(i);
      r.add(new Field(x.getString("COLUMN_NAME"), x.getInt("DATA_TYPE")));
    }
    return r;
  }

  private void ensureCreateDialog() {
    if (createDialog == null) {
      createDialog = new CreateUserDialog(connection);
    }
  }

  @Override
  protected void onNew() {
    ensureCreateDialog();
    createDialog.openNew();
  }

  /**
   * Maps each V_USER column name to its column comment; if the query fails, null is returned
   * instead of a map.
   */
  @Override
  public HashMap getDefaultValues() {
    try {
      String sql = "select column_name, column_comment from sys.v_dic_column"
              + " where schema_name='SYS' and table_name='V_USER'";
      RowSet rs = connection.query(sql);
      HashMap r = new HashMap();
      for (int i = 0; i < rs.size(); i++) {
        Row x = rs.get(i);
        r.put(x.getString("COLUMN_NAME"), x.getString("COLUMN_COMMENT"));
      }
      return r;
    } catch (HgException e) {
    }
    return null;
  }

  @Override
  protected String getPrefix() {
    return "sys.v_user";
  }
}
