/*
 * Lists the stored procedures of one schema from sys.v_procedure and acts on them over the panel's
 * database connection. Rows are queried with the inherited where clause, ordered by name; deleting
 * drops the procedure, and editing the COMMENT cell issues a comment statement. Toolbar actions
 * show creation SQL, run the selected procedures, or schedule them as tasks, each run and task
 * first asking for call parameters through ProcParamsDialog. New procedures open in one
 * ProcedureEditor, created on first use and kept for later calls.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * 处理存储过程
 */
public class ProcedurePanel extends ObjectNode {
    /**
     * Read by ProcedureSqlAction to qualify procedure names in its query.
     */
    public SchemaItem schema;
    private ProcedureEditor editor;
    
    public ProcedurePanel(VDBMgr manager, SchemaItem schemaItem, DbConnection connection) {
        super(manager, connection, "存储过程");
        this.schema = schemaItem;
        this.connection = connection;
        this.filterable = true;
    }
    
    public RowSet queryRows() throws HgException {
        // Produces "select * from sys.v_procedure" plus the where clause plus " order by
        // proc_name".
        StringBuffer sqlBuffer = new StringBuffer("select * from sys.v_procedure");
        sqlBuffer.append(buildWhereClause());
        sqlBuffer.append(" order by proc_name");
        RowSet view = connection.query(sqlBuffer.toString());
        return view;
    }

    protected String getFilter() {
        // Condition that keeps only procedures of this panel's schema, e.g. schema_name='S' for a
        // schema named S.
        StringBuffer buffer = new StringBuffer();
        buffer.append("schema_name='").append(schema.name).append("'");
        return buffer.toString();
    }

    public void deleteRow(Row row) throws HgException {
        // Drops the procedure named in the row's PROC_NAME, qualified by the schema.
        connection.execute("drop procedure " + schema + "." + row.getString("PROC_NAME"));
    }
    
    public void setValue(Row row, Field field, Object value) throws HgException {
        // Only the COMMENT column is written back; edits to any other field make no database call.
        // The schema part comes from the row's own SCHEMA_NAME.
        if (field.name.equals("COMMENT")) {
            connection.execute("comment on procedure " + row.get("SCHEMA_NAME")
                    + "." + row.get("PROC_NAME") + " is " + SqlText.quote(value.toString()));
        }
    }
    
    public ArrayList getChildNodes() throws HgException {
        // One explorer node per procedure of the schema, in name order, each wrapping a
        // ProcListNode for that procedure name.
        RowSet procs = connection.query("select * from sys.v_procedure where schema_name='" 
                + schema + "' order by proc_name");
        ArrayList list = new ArrayList();
        for (int i=0; i<procs.size(); i++) {
            String procName = procs.get(i).getString("PROC_NAME");
            ExplorerNode node = new ExplorerNode(new ProcListNode(manager, schema, procName, connection));
            list.add(node);
        }
        return list;
    }
    
    private void initEditor() {
        // Built once; later onNew calls reuse the same editor.
        if (editor == null) {
            editor = new ProcedureEditor(schema, connection);
        }
    }
    
    protected void onNew() {
        initEditor();
        // Pre-fills the schema value before the editor opens for a new procedure.
        editor.setValue("schema", schema.name);
        editor.openNew();
    }

    public ArrayList getColumnNames() throws HgException {
        StringBuffer buffer = new StringBuffer("select column_name, data_type from sys.v_view_column");
        // Reads the column metadata of SYS.V_PROCEDURE, leaving out SCHEMA_NAME, which getFilter
        // already fixes to this schema; each row becomes a Field of that name and numeric data
        // type.
        buffer.append(" where schema_name='").append("SYS").append("'");
        buffer.append(" and view_name = 'V_PROCEDURE'");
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
            // Maps each V_PROCEDURE column name to its column comment. On a query error the method
            // returns null rather than an empty map, so callers must handle null.
            view = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_PROCEDURE'");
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
    
    protected String getPrefix() {
        return "sys.v_procedure";
    }

    protected ArrayList getToolActions() {
        // Appends three actions to the inherited list: show SQL, run, and schedule as task.
        ArrayList list = super.getToolActions();
        ToolAction doAction = new ProcedureSqlAction(this, "SQL", Resource.getIcon("sql"), this);
        list.add(doAction);
        doAction = new ProcedureRunAction(this, "执行", Resource.getIcon("run"));
        list.add(doAction);
        doAction = new ProcedureTaskAction(this, "启用任务", Resource.getIcon("task"));
        list.add(doAction);
        return list;
    }
    
    /**
     * 执行选中的存储过程
     */
    protected void runSelected() {
        JTable table = this.table;
        if (table.getSelectedRows().length > 0) {
            int[] cols = table.getSelectedRows();
            RowSetTableModel model = (RowSetTableModel) table.getModel();
            RowSet view = model.rowSet;
            Row row;
            ProcParamsDialog dialog;
            // Each selected row is handled on its own: an HgException is shown in a dialog and the
            // loop moves on to the next row.
            for (int i=0; i<cols.length; i++) {
                try {
                    boolean hasData = false;
                    row = view.get(cols[i]);
                    dialog = new ProcParamsDialog(connection, schema.name, row.getString("PROC_NAME"));
                    dialog.showIfHasParams(); 
                    // Nothing is executed unless the parameter dialog ends accepted.
                    if (dialog.accepted) {
                        // Procedures whose RES_DATA_TYPE is ROWSET are called as a table source,
                        // "select * from " plus the call text; others run as the bare call text. A
                        // missing RES_DATA_TYPE reads as empty, so it counts as not ROWSET.
                        if (row.getString("RES_DATA_TYPE", "").equals("ROWSET")) {
                            connection.execute("select * from " + dialog.getCallText());
                        }
                        else {
                            connection.execute(dialog.getCallText());
                        }
                        // A result left in connection.lastResult is shown as a record set;
                        // otherwise a plain completion message is shown.
                        if (connection.lastResult != null) {
                            hasData = true;
                            RecordSetDialog.showRecordSet(connection.lastResult);
                        }
                        if (!hasData) {
                            JOptionPane.showMessageDialog(null, "执行完成");
                        }
                    }
                    
                }
                catch (HgException e) {
                    ErrorDialog.show(e);
                }
            }
        }
    }
    
    protected void enableSelectedTasks() {
        JTable table = this.table;
        if (table.getSelectedRows().length > 0) {
            int[] cols = table.getSelectedRows();
            RowSetTableModel model = (RowSetTableModel) table.getModel();
            RowSet view = model.rowSet;
            Row row;
            ProcParamsDialog dialog;
            String callText;
            ScheduleTaskDialog taskDialog;
            for (int i=0; i<cols.length; i++) {
                try {
                    row = view.get(cols[i]);
                    dialog = new ProcParamsDialog(connection, schema.name, row.getString("PROC_NAME"));
                    dialog.showIfHasParams();
                    if (dialog.accepted) {
                        // The call text built from the entered parameters is passed to
                        // ScheduleTaskDialog, which opens a new task for it.
                        callText = dialog.getCallText();
                        taskDialog = new ScheduleTaskDialog(connection, callText);
                        taskDialog.openNew();
                    }
                }
                catch (HgException e) {
                    ErrorDialog.show(e);
                }
            }
        }
    }

    protected void afterLayout() {
        RowSetTableModel model = (RowSetTableModel) table.getModel();
        // Sets the model's columnIndexes to positions 0 through 4 once the table is laid out.
        model.columnIndexes = new int[] {0, 1, 2, 3, 4};
    }
}
