/*
 * Form dialog for creating a database user from a name, a password and a schema. The schema combo
 * is filled from sys.v_schema, and buildSql turns the three values into one create user statement.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;

import javax.swing.JPasswordField;

public class CreateUserDialog extends BaseEditDialog {

  public CreateUserDialog(DbConnection conn) {
    connection = conn;
    objectLabel = "用户";
    buildLayout();
  }

  @Override
  public void setDialogSize() {
    setSize(380, 160);
  }

  @Override
  public void initFields() {
    EditableComboBox schemas = new EditableComboBox();
    // If the schema query fails, the combo is left without items and the form is still built.
    try {
      RowSet rs = connection.query("select schema_name from sys.v_schema");
      for (int i = 0; i < rs.size(); i++) {
        schemas.addItem(rs.get(i).getString("SCHEMA_NAME"));
      }
    } catch (HgException e) {
    }
    items.add(new FormField("name", "名称", new InputField()));
    items.add(new FormField("password", "口令", new JPasswordField()));
    items.add(new FormField("schema", "模式", schemas));
  }

  @Override
  protected String getObjectName() {
    return getValue("name");
  }

  @Override
  protected String buildSql() {
    // For example, name U1, password p and schema S give "create user U1 password p schema S"; the
    // values are appended without quoting.
    StringBuffer sb = new StringBuffer("create user ");
    sb.append(getValue("name"));
    sb.append(" password ").append(getValue("password"));
    sb.append(" schema ").append(getValue("schema"));
    return sb.toString();
  }
}
