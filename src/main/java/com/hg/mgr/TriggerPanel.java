/*
 * Lists triggers from sys.v_trigger for one schema, optionally narrowed to one table through
 * tableName, and acts on them over the connection. Deleting drops the trigger and editing COMMENT
 * writes a comment statement; the only toolbar action shows creation SQL. When tableName is set,
 * refresh queries directly and updates the table and status line itself instead of using the
 * inherited refresh. New triggers open in a TriggerEditor built on first use from the schema,
 * tableName and mode at that moment.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class TriggerPanel extends ObjectNode {
    public SchemaItem schema;
    
    private TriggerEditor editor;
    
    public static final int MODE_ALL = 0;
    public static final int MODE_TABLE = 1;
    public static final int MODE_NONE = 2;
    
    /**
     * Passed to TriggerEditor when it is first created; starts as MODE_NONE.
     */
    public int mode = MODE_NONE;
    
    /**
     * Empty means all triggers of the schema; a non-empty name adds a table condition to the
     * filter and switches refresh to its own query.
     */
    public String tableName = "";
    
    public TriggerPanel(VDBMgr manager, SchemaItem schemaItem, DbConnection connection) {
        super(manager, connection, "触发器");
        this.schema= schemaItem;
        this.filterable = true;
    }
    
    public RowSet queryRows() throws HgException {
        StringBuffer sqlBuffer = new StringBuffer("select * from sys.v_trigger");
        sqlBuffer.append(buildWhereClause());
        sqlBuffer.append(" order by trigger_name");
        RowSet view = connection.query(sqlBuffer.toString());
        return view;
    }

    protected String getFilter() {
        // For schema S and table T this gives schema_name='S' and table_name='T'; with an empty
        // tableName only the schema part.
        StringBuffer buffer = new StringBuffer();
        buffer.append("schema_name='").append(schema.name).append("'");
        if (tableName.length() > 0) {
            buffer.append(" and table_name='").append(tableName).append("'");
        }
        return buffer.toString();
    }

    public void deleteRow(Row row) throws HgException {
        // Drops the trigger named in the row's TRIGGER_NAME, qualified by the schema.
        connection.execute("drop trigger " + schema + "." + row.getString("TRIGGER_NAME"));
    }
    
    public void setValue(Row row, Field field, Object value) throws HgException {
        // Only COMMENT edits reach the database; other fields are ignored.
        if (field.name.equals("COMMENT")) {
            connection.execute("comment on trigger " + row.get("SCHEMA_NAME")
                    + "." + row.get("TRIGGER_NAME") + " is " + SqlText.quote(value.toString()));
        }
    }
    
    public ArrayList getChildNodes() throws HgException {
        // Child nodes are plain ObjectNodes named after each trigger, in name order, for every
        // trigger of the schema whatever tableName holds.
        RowSet triggers = connection.query("select * from sys.v_trigger where schema_name='" 
                + schema + "' order by trigger_name");
        ArrayList list = new ArrayList();
        for (int i = 0; i<triggers.size(); i++) {
            String triggerName = triggers.get(i).getString("TRIGGER_NAME");
            ExplorerNode node = new ExplorerNode(new ObjectNode(manager, connection, triggerName, true));
            list.add(node);
        }
        return list;
    }
    
    private void initEditor() {
        // Built once, so tableName and mode changed after the first onNew do not reach the editor.
        if (editor == null) {
            editor = new TriggerEditor(schema, tableName, connection, mode);
        }
    }
    
    protected void onNew() {
        initEditor();
        editor.openNew();
    }

    public ArrayList getColumnNames() throws HgException {
        // Same metadata lookup as for procedures but on SYS.V_TRIGGER, again leaving out
        // SCHEMA_NAME.
        StringBuffer buffer = new StringBuffer("select column_name, data_type from sys.v_view_column");
        buffer.append(" where schema_name='").append("SYS").append("'");
        buffer.append(" and view_name = 'V_TRIGGER'");
        buffer.append(" and column_name <> 'SCHEMA_NAME'");
        RowSet rs = connection.query(buffer.toString());
        ArrayList list = new ArrayList();
        for (int i=0; i<rs.size(); i++) {
            Row row = rs.get(i);
            list.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
        }
        return list;
    }

    public HashMap getDefaultValues() {
        RowSet view;
        HashMap map;
        try {
            // Maps column names to comments; returns null on a query error.
            view = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_TRIGGER'");
            map = new HashMap();
            for (int i=0; i<view.size(); i++) {
                Row row = view.get(i);
                map.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
            }
            return map;
        }
        catch (HgException e) {
            return null;
        }
    }
    
    protected ArrayList getToolActions() {
        // Starts a new list instead of extending the inherited one, so only the SQL action is
        // offered.
        ArrayList list = new ArrayList();
        ToolAction action = new TriggerSqlAction(this, "SQL", Resource.getIcon("sql"), this);
        list.add(action);
        return list;
    }
    
    protected String getPrefix() {
        return "sys.v_trigger";
    }
    
    /**
     * 刷新本页所显示的数据和状态
     */
    public void refresh() {
        // In table-scoped mode the model's rows are replaced with a fresh query and the status
        // label shows the row count; on error a dialog is shown and the table still repaints.
        if (tableName.length() > 0) {
            try {
                RowSet view = queryRows();
                ((RowSetTableModel) table.getModel()).rowSet = view;
                statusLabel.setText("查询到" + view.size() + "条");
            }
            catch (HgException e) {
                ErrorDialog.show(null, e);
            }
            table.updateUI();
        }
        else {
            super.refresh();
        }
    }
    
    protected void afterLayout() {
        RowSetTableModel model = (RowSetTableModel) table.getModel();
        // Sets columnIndexes to positions 0 through 4 after layout, as the procedure panel does.
        model.columnIndexes = new int[] {0, 1, 2, 3, 4};
    }
}
