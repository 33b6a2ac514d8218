/*
 * Lists the dictionaries of one schema in an editable table and turns user edits into DDL on the
 * shared connection. Rows come from sys.v_dictionary, limited to the schema and sorted by name.
 * Cell edits become comment-on or alter-cache statements, deletes become drop statements, and the
 * tree children are one DictionaryPanel per dictionary. Column metadata and per-column comments
 * are read from the catalog entries for V_DICTIONARY. Toolbar actions reload the selected
 * dictionaries or show their creation SQL, and new dictionaries go through one lazily built
 * DictionaryEditor.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DictionaryNode extends ObjectNode {
    /**
     * Owning schema. Its name limits each listing query and qualifies the generated statements.
     */
    public SchemaItem schema; // 目录
    /**
     * Built on the first new-dictionary request and reused afterwards, so at most one editor
     * exists per node.
     */
    private DictionaryEditor helper; // 编辑对话框

    public DictionaryNode(VDBMgr manager, SchemaItem schemaItem, DbConnection con) {
        super(manager, con, "字典", false);
        this.schema = schemaItem;
        this.filterable = true;
    }

    /**
     * 返回字典列表
     */
    public RowSet queryRows() throws HgException {
        // The query text is the view, then the where text built by the base class, then the sort,
        // so rows come back in dic_name order.
        StringBuffer buf = new StringBuffer("select * from sys.v_dictionary");
        buf.append(buildWhereClause());
        buf.append(" order by dic_name");
        return this.connection.query(buf.toString());
    }

    protected String getFilter() {
        // Gives a condition such as schema_name='APP' for a schema named APP, which keeps the
        // listing to this node's schema.
        StringBuffer filter = new StringBuffer("schema_name='");
        filter.append(this.schema.name).append("'");
        return filter.toString();
    }

    /**
     * 删除一个指定字典
     */
    public void deleteRow(Row row) throws HgException {
        // The dictionary name is qualified with the schema so the drop names exactly one
        // dictionary; database errors propagate as HgException.
        StringBuffer stringBuffer = new StringBuffer("drop dictionary ");
        stringBuffer.append(this.schema).append(".");
        stringBuffer.append(row.getString("DIC_NAME"));
        this.connection.execute(stringBuffer.toString());
    }

    /**
     * 修改字典的注释或缓存设置
     */
    public void setValue(Row row, Field field, Object value) throws HgException {
        // The COMMENT column maps to a comment-on statement with the new text quoted by
        // SqlText.quote, and the early return keeps the cache branch from running.
        if (field.name.equals("COMMENT")) {
            StringBuffer ddl = new StringBuffer("comment on dictionary ");
            ddl.append(row.get("SCHEMA_NAME")).append(".");
            ddl.append(row.get("DIC_NAME")).append(" is ");
            ddl.append(SqlText.quote(value.toString()));

            connection.execute(ddl.toString());

            return;
        }

        // Every other edited column is treated as the cache setting. For example, Boolean.TRUE on
        // dictionary D of schema S gives alter dictionary S.D set cache true.
        StringBuffer ddl = new StringBuffer("alter dictionary ");
        ddl.append(row.getString("SCHEMA_NAME")).append(".");
        ddl.append(row.getString("DIC_NAME")).append(" set cache ");
        // Booleans and numbers are written as bare literals. Anything else, including null through
        // String.valueOf, is quoted.
        if (value instanceof Boolean || value instanceof Number) {
            ddl.append(value);
        } else {
            ddl.append(SqlText.quote(String.valueOf(value)));
        }

        connection.execute(ddl.toString());
    }

    // 设置某些单元可编辑
    protected void afterLayout() {
        // Marks the editable columns in the table model and puts a check box editor on column 3,
        // so its boolean value is toggled rather than typed.
        RowSetTableModel model = (RowSetTableModel) this.table.getModel();
        model.editableColumns = new int[3];
        model.editableColumns[1] = 1;
        model.editableColumns[2] = 2;

        // 用一个复选框来代替布尔值
        TableColumnModel columnModel = this.table.getColumnModel();
        TableColumn column = columnModel.getColumn(3);
        column.setCellEditor(new DefaultCellEditor(new JCheckBox()));
    }

    public ArrayList getChildNodes() throws HgException {
        // Builds one tree child per dictionary of the schema, in dic_name order. Each child is an
        // ExplorerNode wrapping a DictionaryPanel opened on that name.
        String sql = "select * from sys.v_dictionary where schema_name='" +
            this.schema + "' order by dic_name";

        RowSet rs = connection.query(sql);
        ArrayList list = new ArrayList();
        DictionaryPanel panel = null;
        ExplorerNode node = null;
        String caption = null;

        for (int i = 0; i < rs.size(); i++) {
            caption = rs.get(i).getString("DIC_NAME");
            panel = new DictionaryPanel(manager, this.schema, caption, connection);

            node = new ExplorerNode(panel);
            list.add(node);
        }

        return list;
    }

    private void ensureHelper() {
        if (helper == null) {
            helper = new DictionaryEditor(this.schema, this.connection);
        }
    }

    protected void onNew() {
        ensureHelper();
        helper.openNew();
    }

    public ArrayList getColumnNames() throws HgException {
        // SCHEMA_NAME is left out because all rows of this node share one schema. Each remaining
        // view column becomes a Field with its name and numeric data type.
        StringBuffer buf = new StringBuffer(
                "select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_DICTIONARY' and column_name <> 'SCHEMA_NAME'");

        RowSet rs = this.connection.query(buf.toString());
        ArrayList list = new ArrayList();

        for (int i = 0; i < rs.size(); i++) {
            Row row = rs.get(i);
            list.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
        }

        return list;
    }

    public HashMap getDefaultValues() {
        try {
            // Maps each V_DICTIONARY column name to its catalog comment. When the query fails the
            // method returns null instead of a map, so callers must handle null.
            String sql = "select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_DICTIONARY'";
            RowSet rs = this.connection.query(sql);
            HashMap map = new HashMap();

            for (int i = 0; i < rs.size(); i++) {
                Row row = rs.get(i);
                map.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
            }

            return map;
        } catch (HgException ex) {
            return null;
        }
    }

    protected String getPrefix() {
        return "sys.v_dictionary";
    }

    /**
     * 工具栏列表
     */
    protected ArrayList getToolActions(){
        ArrayList toolItem = new ArrayList();

        // Reload runs one alter ... reload statement per selected row, in selection order. The
        // first failure stops the loop, skips the completion message and shows the error.
        ToolAction toolAction = new ToolAction("RELOAD", Resource.getIcon("reload"),
                this) {
                // 重新装载指定字典
                public void actionPerformed(ActionEvent evt) {
                    int[] rows = table.getSelectedRows();
                    RowSetTableModel model = (RowSetTableModel) table.getModel();
                    RowSet rs = model.rowSet;

                    try {
                        for (int i = 0; i < rows.length; i++) {
                            Row row = rs.get(rows[i]);
                            StringBuffer stringBuffer = new StringBuffer("alter dictionary ");
                            stringBuffer.append(schema.name).append(".");
                            stringBuffer.append(row.get("DIC_NAME")).append(" reload");

                            connection.execute(stringBuffer.toString());
                        }

                        // Shown once after all selected dictionaries are reloaded, and also when
                        // no row was selected.
                        JOptionPane.showMessageDialog(null, "重新装载完成");
                    } catch (HgException ex) {
                        ErrorDialog.show(ex);
                    }
                }
            };
            toolItem.add(toolAction);
            
            toolAction = new ToolAction("SQL",
                    Resource.getIcon("sql"), this) {
                // 显示所选字典的创建SQL
                public void actionPerformed(ActionEvent evt) {
                    int[] rows = table.getSelectedRows();
                    RowSetTableModel model = (RowSetTableModel) table.getModel();
                    RowSet rs = model.rowSet;
                    StringBuffer sql = new StringBuffer();

                    try {
                        for (int i = 0; i < rows.length; i++) {
                            if (i > 0) {
                                sql.append(" union all ");
                            }

                            // Each selected row adds one create_sql call, joined with union all.
                            // Rows A and B of schema S give select create_sql('S.A', 'dictionary')
                            // union all select create_sql('S.B', 'dictionary'), which returns one
                            // row each.
                            sql.append("select ").append("create_sql('")
                                .append(schema.name).append(".");
                            sql.append(rs.get(rows[i]).get("DIC_NAME"));
                            sql.append("', 'dictionary')");
                        }

                        // The buffer is cleared and reused to collect the first column of each
                        // result row, one statement per line, for the text dialog.
                        rs = connection.query(sql.toString());
                        sql.setLength(0);

                        for (int i = 0; i < rs.size(); i++) {
                            sql.append(rs.getCellValue(i, 0)).append("\n");
                        }

                        MessageDialogs.showText(sql.toString());
                    } catch (HgException ex) {
                        ErrorDialog.show(ex);
                    }
                }
            };
            toolItem.add(toolAction);

        return toolItem;
    }
}
