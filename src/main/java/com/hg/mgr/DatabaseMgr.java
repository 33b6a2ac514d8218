/*
 * Manages the list of databases. queryRows reads v_database through the inherited where clause.
 * deleteRow and the two tool actions issue drop and alter statements keyed by DB_NAME, and onNew
 * opens a dialog for a new database, building it on first use and reusing it. The tool actions
 * take their rows from the RowSet behind the inherited table and call refresh afterwards so the
 * list shows the result.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class DatabaseMgr extends ObjectNode {

    /**
     * Built lazily by initHelper on the first onNew and kept for later ones.
     */
    private DatabaseDialog helper;

    public DatabaseMgr(VDBMgr vdb, DbConnection conn) {
        super(vdb, conn, "数据库", true);
    }

    /**
     * Produces "select * from v_database", then whatever buildWhereClause returns, then " order by
     * db_name", so rows come back sorted by name.
     */
    public RowSet queryRows() throws HgException {
        StringBuffer sql = new StringBuffer(
                "select * from v_database");
        sql.append(buildWhereClause());
        sql.append(" order by db_name");
        return connection.query(sql.toString());
    }

    protected String getFilter() {
        return "";
    }

    /**
     * Issues a plain drop; the full-delete tool action goes through dropDatabaseOpt with fully set
     * instead.
     */
    public void deleteRow(Row row) throws HgException {
        connection.execute("drop database " + row.getString("DB_NAME"));
    }

    public void setValue(Row row, Field column, Object value) throws HgException {
    }

    private void initHelper() {
        if (helper == null) {
            helper = new DatabaseDialog(connection, "");
        }
    }

    protected void onNew() {
        initHelper();
        helper.openNew();
    }

    /**
     * Pairs each column name with the caption shown for it.
     */
    public HashMap getDefaultValues() {
        HashMap defaultValues = new HashMap();
        defaultValues.put("DB_NAME", "名称");
        defaultValues.put("DB_URL", "URL");
        defaultValues.put("DB_CHARSET", "字符集");
        return defaultValues;
    }

    protected String getPrefix() {
        return "v_database";
    }

    /**
     * The column list is fixed to these two fields rather than read from view metadata as
     * SessionMgr does.
     */
    public ArrayList getColumnNames() throws HgException {
        ArrayList result = new ArrayList();
        result.add(new Field("DB_NAME"));
        result.add(new Field("DB_PATH"));
        return result;
    }

    protected ArrayList getToolActions() {
        ArrayList actions = new ArrayList();
        actions.add(new ToolAction("彻底删除", Resource.getIcon("delfully"), this) {
            public void actionPerformed(ActionEvent e) {
                if (table.getSelectedRows().length > 0) {

                    // Acts only with rows selected and after the user answers yes to the prompt
                    // warning that the database directory is removed too.
                    if (JOptionPane.showConfirmDialog(null,
                            "该操作会删除数据库所在目录，确实要彻底删除吗?", "删除",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        int[] rows = table.getSelectedRows();
                        RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
                        // An error on one row is shown and the loop goes on with the next, so one
                        // failure doesn't stop the rest from being dropped.
                        for (int i = 0; i < rows.length; i++) {
                            try {
                                dropDatabaseOpt(rs.get(rows[i]), true);
                            } catch (HgException ex) {
                                ErrorDialog.show(ex);
                            }
                        }
                        JOptionPane.showMessageDialog(null, "删除完毕");
                        refresh();
                    }
                }
            }
        });
        // Same loop as the full delete, but it asks no confirmation and reloads each selected
        // database instead.
        actions.add(new ToolAction("重新装载", Resource.getIcon("restart"), this) {
            public void actionPerformed(ActionEvent e) {
                if (table.getSelectedRows().length > 0) {

                    int[] rows = table.getSelectedRows();
                    RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
                    for (int i = 0; i < rows.length; i++) {
                        try {
                            reloadDatabase(rs.get(rows[i]));
                        } catch (HgException ex) {
                            ErrorDialog.show(ex);
                        }
                    }
                    JOptionPane.showMessageDialog(null, "装载完毕");
                    refresh();
                }
            }
        });
        return actions;
    }

    protected void reloadDatabase(Row row) throws HgException {
        connection.execute("alter database " + row.getString("DB_NAME") + " reload");
    }

    /**
     * With fully set, a row whose DB_NAME is SALES gives "drop database SALES fully"; otherwise
     * the statement is just "drop database SALES".
     */
    protected void dropDatabaseOpt(Row row, boolean fully) throws HgException {
        connection.execute("drop database " + row.getString("DB_NAME")
                + (fully ? " fully" : ""));
    }

}
