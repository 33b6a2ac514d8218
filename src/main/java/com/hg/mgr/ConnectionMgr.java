/*
 * Keeps saved database connection definitions in a DataStore backed by hgconn.xml under the temp
 * path, and shows them both as table rows and as explorer child nodes. Edits and deletes go to the
 * store with a where clause built from the whole row. New entries are made through a
 * NewConnectionDialog that is created lazily and shares the same store. A built-in $RAM local
 * connection is appended to the child list but is not written to the store here.
 */
package com.hg.mgr;

import com.hg.data.ColumnDef;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlCondition;
import com.hg.sql.SqlText;
import com.hg.sql.SqlValue;
import com.talvezo.util.HgException;
import com.talvezo.util.RowFilterUtil;
import com.talvezo.util.SysMgr;
import com.hg.sql.DataStore;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;

/**
 * Manage database connections
 *
 */
public class ConnectionMgr extends ObjectNode {

  private DataStore connectionStore;
  private NewConnectionDialog connectionDialog;

  public ConnectionMgr(VDBMgr m) {
    super(m, null, "数据库连接");
    ArrayList columns = new ArrayList();
    columns.add(new ColumnDef("NAME"));
    columns.add(new ColumnDef("TYPE"));
    columns.add(new ColumnDef("USER"));
    columns.add(new ColumnDef("PASSWORD"));
    columns.add(new ColumnDef("HOST"));
    columns.add(new ColumnDef("PORT"));
    columns.add(new ColumnDef("INST"));
    columns.add(new ColumnDef("CERT"));
    queryEnabled = false;
    // The order of the columns list fixes the store's fields; the table's column 1, which
    // afterLayout gives a connection-type combo, is the second of them.
    connectionStore = new DataStore("conn", null,
            SysMgr.getTmpPath() + "hgconn.xml", columns);
  }

  @Override
  public HashMap getDefaultValues() {
    HashMap dv = new HashMap();
    dv.put("NAME", "名称");
    dv.put("TYPE", "类型");
    dv.put("USER", "用户");
    dv.put("PASSWORD", "口令");
    dv.put("HOST", "主机");
    dv.put("PORT", "端口");
    dv.put("INST", "数据库");
    dv.put("CERT", "证书");
    return dv;
  }

  @Override
  public RowSet queryRows() throws HgException {
    return connectionStore.select(null, null, "", null);
  }

  @Override
  public void deleteRow(Row row) throws HgException {
    // The row's own values identify the record to remove; when they give an empty clause, a null
    // condition is passed to delete.
    String where = RowFilterUtil.toWhereClause(row, true);
    connectionStore.delete(null, where.length() > 0 ? new SqlCondition(null, where) : null);
  }

  @Override
  public ArrayList getChildNodes() throws HgException {
    ArrayList cl = new ArrayList();
    RowSet rs = connectionStore.select(null, null, "", null);
    for (int i = 0; i < rs.size(); i++) {
      ConnectionNode cn = new ConnectionNode(manager, rs.get(i));
      cl.add(new ExplorerNode(cn));
    }
    // The $RAM row takes its fields from cloneFields, so it has the same columns as the stored
    // rows. It is added after the loop, so it is always the last child.
    Row x = new Row(rs.cloneFields());
    x.set("NAME", "$RAM");
    x.set("TYPE", "LOC");
    x.set("USER", "HG");
    x.set("PASSWORD", "HG");
    x.set("HOST", "localhost");
    x.set("PORT", "");
    x.set("INST", "$RAM");
    ConnectionNode cn = new ConnectionNode(manager, x);
    cl.add(new ExplorerNode(cn));
    return cl;
  }

  @Override
  protected void onNew() {
    ensureConnectionDialog();
    connectionDialog.setVisible(true);
  }

  /**
   * Only one dialog instance is made per manager; later calls reuse it.
   */
  private void ensureConnectionDialog() {
    if (connectionDialog == null) {
      connectionDialog = new NewConnectionDialog(connectionStore);
    }
  }

  @Override
  public void setValue(Row row, Field f, Object obj) throws HgException {
    HashMap values = new HashMap();
    // The new value is cast to String and quoted as an SQL literal, and the old row's values
    // select the record to update. refresh then reloads the table from the store.
    values.put(f.name, new SqlValue(null, SqlText.quote((String) obj)));
    String whereClause = RowFilterUtil.toWhereClause(row, true);
    connectionStore.update(null, values,
            whereClause.length() > 0 ? new SqlCondition(null, whereClause)
                  : null);
    refresh();
  }

  @Override
  protected void afterLayout() {
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(NewConnectionDialog.buildConnTypeCombo()));
  }

}
