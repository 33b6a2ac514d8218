/*
 * Manages the schemas of one storage format over a database connection. It reads the system view
 * sys.v_<format>_schema to build tree child nodes and table rows. Toolbar actions and cell edits
 * become statements such as commit schema, rollback schema, drop schema, alter schema and comment
 * on schema. The format string set in the constructor picks the view, the alter clauses and the
 * column editors. Toolbar actions read SCHEMA_NAME from the table model's RowSet at each selected
 * row index, and new schemas are handled by a dialog that is created lazily.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.IndexedValueListener;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * 关系模式管理类。
 */

public class SchemaPanel extends ObjectNode {

  /**
   * Format code such as XML, JDBC, RAM or JAVA; it is spliced into view names and compared
   * case-sensitively with uppercase literals.
   */
  protected String format;

  public SchemaPanel(VDBMgr mgr, String type, DbConnection conn) {
    super(mgr, conn, type+"模式");
    format = type;
  }

  /**
   * 获取工具条列表。
   */
  protected ArrayList getToolActions() {
      // A new list of four actions is built on each call.
      ArrayList cmds = new ArrayList();
      cmds.add(new ToolAction("提交模式", Resource.getIcon("commit"), this) {
          public void actionPerformed(ActionEvent ev) {
              // Each selected schema is committed by its own statement, so one failure shows an
              // error dialog and the loop goes on; the closing message appears even when nothing
              // is selected.
              int[] selectedRows = table.getSelectedRows();
              RowSet rows = ((RowSetTableModel)table.getModel()).rowSet;
              for(int i=0; i<selectedRows.length; i++) {
                  try {
                      connection.execute("commit schema "+rows.get(selectedRows[i]).getString("SCHEMA_NAME"));
                  } catch(HgException ex) {
                      ErrorDialog.show(ex);
                  }
              }
              JOptionPane.showMessageDialog(null, "提交完毕");
          }});
      cmds.add(new ToolAction("回滚模式", Resource.getIcon("rollback"), this) {
          public void actionPerformed(ActionEvent ev) {
              // Same per-row pattern as commit, with rollback schema statements.
              int[] selectedRows = table.getSelectedRows();
              RowSet rows = ((RowSetTableModel)table.getModel()).rowSet;
              for(int i=0; i<selectedRows.length; i++) {
                  try {
                      connection.execute("rollback schema "+rows.get(selectedRows[i]).getString("SCHEMA_NAME"));
                  } catch(HgException ex) {
                      ErrorDialog.show(ex);
                  }
              }
              JOptionPane.showMessageDialog(null, "回滚完毕");
          }});
      cmds.add(new ToolAction("彻底删除", Resource.getIcon("delfully"), this) {
          public void actionPerformed(ActionEvent ev) {
              // With no selection nothing happens; otherwise each row is dropped with fully=true
              // after a yes/no confirmation.
              if(table.getSelectedRows().length>0 && JOptionPane.showConfirmDialog(null,
                      "该操作会删除文件模式所在目录，确实要彻底删除吗?",
                      "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                  int[] selectedRows = table.getSelectedRows();
                  RowSet rows = ((RowSetTableModel)table.getModel()).rowSet;
                  for(int i=0; i<selectedRows.length; i++) {
                      try {
                          dropSchema(rows.get(selectedRows[i]), true);
                      } catch(HgException ex) {
                          ErrorDialog.show(ex);
                      }
                  }
                  JOptionPane.showMessageDialog(null, "删除完毕");
                  // Reload so the dropped schemas leave the table.
                  refresh();
              }
          }});
      cmds.add(new ToolAction("SQL", Resource.getIcon("sql"), this) {
          public void actionPerformed(ActionEvent ev) {
              int[] selectedRows = table.getSelectedRows();
              RowSet rows = ((RowSetTableModel)table.getModel()).rowSet;
              StringBuffer sql = new StringBuffer();
              try {
                  //每个选中模式生成一条建模式语句，合并查询
                  for(int i=0; i<selectedRows.length; i++) {
                      // For schemas A and B the query becomes select create_sql('A', 'schema')
                      // union all select create_sql('B', 'schema'), one result row per schema.
                      if(i>0) {
                          sql.append(" union all ");
                      }
                      sql.append("select ").append("create_sql('");
                      sql.append(rows.get(selectedRows[i]).get("SCHEMA_NAME"));
                      sql.append("', 'schema')");
                  }
                  RowSet result = connection.query(sql.toString());
                  // The buffer is reused for the output, joining the first column of each result
                  // row with newlines.
                  sql.setLength(0);
                  for(int i=0; i<result.size(); i++) {
                      sql.append(result.getCellValue(i, 0)).append("\n");
                  }
                  MessageDialogs.showText(sql.toString());
              } catch(HgException ex) {
                  ErrorDialog.show(ex);
              }
          }});
      return cmds;
  }

  /**
   * 获取子树节点列表。
   * @throws HgException
   */
  public ArrayList getChildNodes() throws HgException {
      // Children come back sorted by schema name, one ExplorerNode wrapping a SchemaItem per view
      // row.
      String sql = "select * from sys.v_"+format+"_schema order by schema_name";
      RowSet sp = connection.query(sql);
      //用模式部件生成节点
      ArrayList nodes = new ArrayList();
      for(int i=0; i<sp.size(); i++) {
          Row _r = sp.get(i);
          SchemaItem si = new SchemaItem(manager, _r.getString("SCHEMA_NAME"), format, connection);
          // Only the five file formats XML, TXT, EXCEL, BIN and HTML show SCHEMA_URL as the
          // description, with "" when the value is absent; the same five-format test recurs in
          // initHandler, setValue and afterLayout.
          if(format.equals("XML") || format.equals("TXT")
                  || format.equals("EXCEL") || format.equals("BIN")
                  || format.equals("HTML")) {
              si.description = _r.getString("SCHEMA_URL", "");
          }
          nodes.add(new ExplorerNode(si));
      }
      return nodes;
  }

  /**
   * 获取模式行数据列表。
   * @throws HgException
   */
  public RowSet queryRows() throws HgException {
      StringBuffer sql = new StringBuffer();
      sql.append("select * from sys.v_").append(format).append("_schema ");
      // The inherited whereClause is inserted verbatim; for format JDBC and whereClause x the text
      // is select * from sys.v_JDBC_schema  where x order by schema_name, and an empty clause adds
      // no where.
      if(whereClause.length()>0) {
          sql.append(" where ").append(whereClause);
      }
      sql.append(" order by schema_name");
      return connection.query(sql.toString());
  }

  /**
   * fully=true appends " fully" (used by the toolbar's full delete); deleteRow passes false for a
   * plain drop schema.
   */
  protected void dropSchema(Row row, boolean fully) throws HgException {
    String sql = "drop schema "+row.getString("SCHEMA_NAME")
      +(fully ? " fully":"");
    connection.execute(sql);
 }

  /** 删除当前行。
   * @param row
   * @throws HgException
   */
  public void deleteRow(Row row) throws HgException {
    dropSchema(row, false);
  }

  /**
   * Created on the first onNew and reused afterwards.
   */
  public SchemaDialog handler;

  /**
   * The five file formats share SchemaCreateDialog; RAM, JDBC and JAVA get their own editors, and
   * any other format leaves handler null.
   */
  private void initHandler() {
      if(handler==null) {
          if(format.equals("XML") || format.equals("TXT")
                  || format.equals("EXCEL") || format.equals("BIN")
                  || format.equals("HTML")) {
              handler = new SchemaCreateDialog(format, connection);
          } else if(format.equals("RAM")) {
              handler = new RamSchemaEditor(connection);
          } else if(format.equals("JDBC")) {
              handler = new JdbcSchemaEditor(connection);
          } else if(format.equals("JAVA")) {
              handler = new JavaEntityMgr(connection);
          }
      }
  }

  protected void onNew() {
      initHandler();
      handler.openNew();
  }

  /**
   * Columns come from the metadata of view SYS.V_<format>_SCHEMA, each turned into a Field with
   * its name and integer DATA_TYPE.
   */
  public ArrayList getColumnNames() throws HgException {
      String sql =
        "select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_"
        +format+"_SCHEMA'";
      RowSet sp = connection.query(sql);
      ArrayList cols = new ArrayList();
      for(int i=0; i<sp.size(); i++) {
          Row row = sp.get(i);
          String colname = row.getString("COLUMN_NAME");
          cols.add(new Field(colname, row.getInt("DATA_TYPE")));
      }
      return cols;
  }

  /**
   * Maps each column name of the format's view to its dictionary comment; a failed query yields
   * null instead of an exception.
   */
  public HashMap getDefaultValues() {
      try {
          String sql =
            "select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_"
            +format+"_SCHEMA'";
          RowSet sp = connection.query(sql);
          HashMap map = new HashMap();
          for(int i=0; i<sp.size(); i++) {
              Row row = sp.get(i);
              String colname = row.getString("COLUMN_NAME");
              map.put(colname, row.getString("COLUMN_COMMENT"));
          }
          return map;
      } catch(HgException ex) {
          return null;
      }
  }

protected String getPrefix() {
    return "sys.v_"+format+"_schema";
}

/**
 * The in-memory row is set before the statement runs, so it keeps the new value even when execute
 * throws.
 */
public void setValue(Row row, Field cd, Object value
          ) throws HgException {
    row.set(cd.name, value);
    // The COMMENT column becomes comment on schema <name> is <quoted text>, using
    // value.toString().
    if(cd.name.equals("COMMENT")) {
      String sql = "comment on schema " + row.get("SCHEMA_NAME") + " is " +
          com.hg.sql.SqlText.quote(value.toString());
      connection.execute(sql);
    } else {
      // Every other column becomes alter schema <name> set plus at most one clause, because the
      // names tested in the two blocks below never overlap.
      StringBuffer sql = new StringBuffer("alter schema ");
      sql.append(row.get("SCHEMA_NAME"))
          .append(" set ");
      if(format.equals("XML") || format.equals("TXT")
              || format.equals("EXCEL") || format.equals("BIN")
              || format.equals("HTML")) {
          if (cd.name.equals("SCHEMA_URL")) {
              sql.append(" url ").append(com.hg.sql.SqlText.quote((String)value));
          }
      } else if (format.equals("JDBC")) {
          if (cd.name.equals("DB_DRIVER")) {
              sql.append(" driver ").append(com.hg.sql.SqlText.quote((String)value));
          } else if (cd.name.equals("DB_URL")) {
              sql.append(" url ").append(com.hg.sql.SqlText.quote((String)value));
          } else if (cd.name.equals("DB_USER")) {
              sql.append(" user ").append(com.hg.sql.SqlText.quote((String)value));
          } else if (cd.name.equals("DB_PASS")) {
              sql.append(" password ").append(com.hg.sql.SqlText.quote((String)value));
          } else if (cd.name.equals("DB_SCHEMA")) {
              sql.append(" dbschema ").append(com.hg.sql.SqlText.quote((String)value));
          }
          else if (cd.name.equals("LOAD_TYPE")) {
              sql.append(" loadtype ").append(com.hg.sql.SqlText.quote((String)value));
          }
      }
      // The charset clause applies only to XML, TXT and HTML, not to EXCEL or BIN.
      if (format.equals("XML") || format.equals("TXT")
              || format.equals("HTML")) {
          if(cd.name.equals("SCHEMA_CHARSET")) {
              sql.append(" charset ").append(com.hg.sql.SqlText.quote((String)value));
          }
      }
      connection.execute(sql.toString());
    }
}

/**
 * new int[1] is a one-element array whose only entry is 0. The column indices below are fixed
 * positions in the format view's column order.
 */
protected void afterLayout() {
    ((RowSetTableModel)table.getModel()).readOnlyColumns = new int[1];
    if(format.equals("XML") || format.equals("TXT")
            || format.equals("EXCEL") || format.equals("BIN")
            || format.equals("HTML")) {
        // Column 1 of the file formats is edited through ActionCellEditor, started by a double
        // click.
        table.getColumnModel().getColumn(1).setCellEditor(new ActionCellEditor(
                this,new JCheckBox()));
    } else if (format.equals("JDBC")) {
        // Column 6 for JDBC offers the load-type choices from JdbcSchemaEditor.
        table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(
                JdbcSchemaEditor.createLoadTypeModel()));
    }
    if(format.equals("XML") || format.equals("TXT")
            || format.equals("HTML")) {
        table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(
            new com.hg.swing.CharsetComboBox()));
    }
}

/**
 * The checkbox only satisfies the DefaultCellEditor constructor; the real editor component is an
 * IndexedValueListener.
 */
static class ActionCellEditor extends DefaultCellEditor {
    IndexedValueListener editor;

    public ActionCellEditor(final SchemaPanel mgr, JCheckBox ck) {
        super(ck);
        editor = new IndexedValueListener();
    	// Replaces the checkbox that super(ck) stored as the editor component.
    	editorComponent = editor;
        clickCountToStart=2;
        // The delegate shows a null cell value as "" and returns the listener's current value as
        // the edited result.
        delegate =
            new EditorDelegate() {
              public void setValue(Object value) {
                  editor.setValue(value != null ? value.toString() : "");
              }
              public Object getCellEditorValue() {
                  return editor.getValue();
              }
            };
        // The delegate is an ActionListener, and DefaultCellEditor's EditorDelegate stops cell
        // editing on actionPerformed, so pressing the button commits the edit.
        editor.getButton().addActionListener(delegate);
    }
}

/**
 * Fills a combo box with schema names in query order; any exception is swallowed, leaving whatever
 * items were added before it, possibly none.
 */
public static com.hg.swing.EditableComboBox buildSchemaList(DbConnection conn) {
    com.hg.swing.EditableComboBox list = new com.hg.swing.EditableComboBox();
    try {
        String sql = "select schema_name from sys.v_schema";
        RowSet sp = conn.query(sql);
        for(int i=0; i<sp.size(); i++) {
            Row row = sp.get(i);
            String colname = row.getString("SCHEMA_NAME");
            list.addItem(colname);
        }
    } catch(Exception ex) {
    }
    return list;
}

}
