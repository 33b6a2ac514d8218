/*
 * Shows one schema entity in two tabs: the inherited data view and an attribute table read from
 * sys.v_entity_att. In the data view, single-clicking a cell that holds an http, https or ftp
 * address opens it in the desktop browser. Edits in the attribute table become comment on
 * entity_att or alter entity modify statements, and toolbar buttons create, add or drop
 * attributes, then call reloadTable to re-query the table. The fields list filled by
 * loadAttributes is shared by the child-node list, getColumnNames and the record dialogs, which
 * are built on first use. All SQL is built by string concatenation and run through the
 * DbConnection passed in.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.ActionBase;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;
import com.talvezo.util.RowFilterUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * 实体编辑界面
 */
public class EntityEditor extends ObjectNode {
    public SchemaItem schema;
    /**
     * Built by createAttrPanel, so addColumns and reloadTable only work after createPanel has run.
     */
    protected JTable attrTable;
    private StatusLabel cntLbl;
    /**
     * Batch-edit dialog, created once by initDataEditor.
     */
    private RecordDialog dataEditor;
    /**
     * Null until loadAttributes runs; each reload replaces it with a new list rather than clearing
     * it.
     */
    private ArrayList fields;
    private EntityAttrEditor schemaEditor;
    /**
     * Single-record dialog used by onNew and applyRow, created once by ensureAttrEditor.
     */
    private RecordDialog attrEditor;
    
    public EntityEditor ( VDBMgr mgr, SchemaItem item, String entity, DbConnection conn ) {
        super(mgr, conn, entity, false);
        schema = item;
        this.copyEnabled = true;
    }
    
    /**
     * Builds the attribute tab: a toolbar, an editable table over queryAttrs and a row-count
     * label. Query failures are not caught here and propagate to createPanel.
     */
    private JPanel createAttrPanel() throws HgException {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar bar = new JToolBar();
        bar.setRollover(true);
        panel.add(bar, BorderLayout.NORTH);
        JButton btn = new JButton(Resource.getIcon("new"));
        btn.setToolTipText("新建");
        // Opens the new-attribute dialog through saveRows, then re-queries the table as soon as
        // that call returns.
        btn.addActionListener(new ActionBase(this) { public void actionPerformed(ActionEvent evt) {
                try {
                    ((EntityEditor ) source).saveRows();
                    reloadTable();
                } catch ( HgException ex ) { ErrorDialog.show(ex); }
                }
            });
        bar.add(btn);
        btn = new JButton(Resource.getIcon("add"));
        btn.setToolTipText("添加");
        btn.addActionListener(new ActionBase(this) { public void actionPerformed(ActionEvent evt) {
                try {
                    String val = JOptionPane.showInputDialog(null, "属性数量");
                    if ( val != null ) {
                        int cnt = 0;
                        // Bad input shows the error and leaves cnt at 0, so "abc" or "-2" adds
                        // nothing, though the table is still reloaded.
                        try { cnt = Integer.parseInt(val); } catch ( Exception ex ) { ErrorDialog.show(ex); }
                        if ( cnt > 0 )
                            ((EntityEditor ) source).addColumns(cnt);
                        reloadTable();
                    }
                } catch ( HgException ex ) { ErrorDialog.show(ex); }
                }
            });
        bar.add(btn);
        btn = new JButton(Resource.getIcon("delete"));
        btn.setToolTipText("删除");
        btn.addActionListener(new ActionBase(this) { public void actionPerformed(ActionEvent evt) {
                EntityEditor editor = ((EntityEditor ) source);
                JTable tbl = editor.attrTable;
                if ( tbl.getSelectedRows().length > 0 ) {
                    if ( JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
                        return;
                    int rows[] = tbl.getSelectedRows();
                    RowSet set = ((RowSetTableModel ) tbl.getModel()).rowSet;
                    // Rows are dropped one by one; a failed drop is shown and the loop moves on,
                    // and the completion message appears either way.
                    for ( int ix = 0; ix < rows.length; ix++ )
                        try {
                            editor.dropAttribute(set.get(rows[ix]));
                        } catch ( HgException ex ) { ErrorDialog.show(ex); }
                    JOptionPane.showMessageDialog(null, "删除完成");
                    reloadTable();
                }
                }
            });
        bar.add(btn);
        RowSet set = queryAttrs();
        RowSetTableModel tm = new RowSetTableModel(set);
        // Column comments of the V_ENTITY_ATT view, keyed by upper-case column name, are handed to
        // the table model.
        RowSet mapped = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_ENTITY_ATT'");
        HashMap map = new HashMap();
        for ( int ix = 0; ix < mapped.size(); ix++ ) {
            Row row = mapped.get(ix);
            map.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
        }
        tm.comments = map;
        tm.listener = new NoOpListener() {
            public void onChange(Row row, Field field, Object value) throws HgException {
                // A COMMENT edit only runs the comment statement; unlike the other branch it never
                // writes the value into the row.
                if ( field.name.equals("COMMENT") ) {
                    connection.execute(new StringBuffer("comment on entity_att ").append(schema.name).append(".")
                            .append(name).append(".").append(row.get("ATT_NAME")).append(" is ")
                            .append(SqlText.quote(value.toString())).toString());
                }
                else {
                    // The edited field takes the new value and every other part keeps the row's
                    // value. Renaming a1 to price on a VARCHAR attribute gives "alter entity S.E
                    // modify a1 TO price VARCHAR implement '…' rowno '…'".
                    StringBuffer sql = new StringBuffer("alter entity ");
                    sql.append(schema.name).append(".").append(name);
                    sql.append(" modify ");
                    sql.append(row.get("ATT_NAME"));
                    sql.append(" TO ");
                    if ( field.name.equals("ATT_NAME") )
                        sql.append(value);
                    else
                        sql.append(row.get("ATT_NAME"));
                    sql.append(" ");
                    if ( field.name.equals("DATA_TYPE_NAME") )
                        sql.append(value);
                    else
                        sql.append(row.get("DATA_TYPE_NAME"));
                    if ( field.name.equals("IMPLEMENT") )
                        sql.append(" implement ").append(SqlText.quote((String ) value));
                    else
                        sql.append(" implement ").append(SqlText.quote(row.getString("IMPLEMENT")));
                    if ( field.name.equals("ROWNO") )
                        sql.append(" rowno ").append(SqlText.quote((String ) value));
                    else
                        sql.append(" rowno ").append(SqlText.quote(row.getString("ROWNO")));
                    // The row is changed only after the SQL is built, so the modify target above
                    // is still the old ATT_NAME. If execute then throws, the row keeps the new
                    // value.
                    row.set(field.name, value);
                    connection.execute(sql.toString());
                }
                }
            };
        attrTable = new JTable(tm);
        attrTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        attrTable.setRowHeight(20);
        // Index 2 is the third column, and queryAttrs selects data_type_name third, so type edits
        // go through the VARCHAR/INT/NUMBER combo.
        TableColumn tc = attrTable.getColumnModel().getColumn(2);
        tc.setCellEditor(new DefaultCellEditor(new DataTypeComboBox()));
        panel.add(new JScrollPane(attrTable), BorderLayout.CENTER);
        cntLbl = new StatusLabel(new StringBuffer("查询到").append(set.size()).append("条").toString());
        panel.add(cntLbl, BorderLayout.SOUTH);
        return panel;
    }
    
    protected ArrayList getToolActions() {
        ArrayList actions = new ArrayList();
        actions.add(new ToolAction("批量删除", Resource.getIcon("batdel"), this) {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if ( JOptionPane.showConfirmDialog(null, "确实要删除吗?", "批量删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
                        StringBuffer sql = new StringBuffer("delete from ");
                        // The where clause is appended directly after the schema.entity prefix,
                        // with no separator added here.
                        sql.append(getPrefix()).append(buildWhereClause());
                        connection.execute(sql.toString());
                    }
                    // Refreshes even when the user declines the deletion.
                    refresh();
                } catch ( HgException ex ) { ErrorDialog.show(ex); }
                }
            }
            );
        actions.add(new ToolAction("批量修改", Resource.getIcon("batedit"), this) {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // Opens the batch editor for the current filter, then refreshes once it
                    // returns.
                    refreshData();
                    refresh();
                } catch ( HgException ex ) { ErrorDialog.show(ex); }
                }
            }
            );
        return actions;
    }
    
    /**
     * Loads the fields on the first call only; later calls reuse the same dialog.
     */
    private void initDataEditor() throws HgException {
        if ( dataEditor == null ) {
            ensureLoaded();
            dataEditor = new RecordDialog(this.schema.name, name, fields, connection, true);
        }
    }
    
    protected void refreshData() throws HgException {
        initDataEditor();
        dataEditor.whereClause = buildWhereClause();
        dataEditor.showBatchEdit();
    }
    
    /**
     * Returns the tab pane and also stores it in component. If the data view fails, the error is
     * shown and an empty panel fills the data tab.
     */
    public JComponent createPanel() throws HgException {
        JTabbedPane tabs = new JTabbedPane();
        JComponent panel;
        try {
            panel = super.createPanel();
            table.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent evt) {
                    if ( evt.getClickCount() == 1 ) {
                        String sel;
                        try {
                            // With no selection the row index is -1, and a non-String cell fails
                            // the cast; both exceptions are swallowed, so the click does nothing.
                            sel = (String ) table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
                            if ( sel != null && (sel.toLowerCase().startsWith("http://") || sel.toLowerCase().startsWith("https://") || sel.toLowerCase().startsWith("ftp://")) )
                                try {
                                    Desktop.getDesktop().browse(new URI(sel));
                                } catch (Exception x) {
                                    ErrorDialog.show(x);
                                }
                        } catch ( Exception ex ) {}
                    }
                }
                public void mousePressed(MouseEvent evt) {}
                public void mouseReleased(MouseEvent evt) {}
                public void mouseEntered(MouseEvent evt) {}
                public void mouseExited(MouseEvent evt) {}
                }
            );
        }
        catch ( Exception ex ) {
            ErrorDialog.show(null, ex);
            panel = new JPanel();
        }
        tabs.addTab("数据", Resource.getIcon("data"), panel);
        // Not covered by the catch above, so a failed attribute query makes createPanel throw.
        tabs.addTab("属性", Resource.getIcon("column"), createAttrPanel());
        component = tabs;
        return tabs;
    }
    
    /**
     * New names continue from the current row count of the attribute table. With 3 rows and count
     * 2 this gives "add a4 varchar rowno 4,a5 varchar rowno 5". attrTable must therefore be up to
     * date.
     */
    protected void addColumns(int count) throws HgException {
        StringBuffer sql = new StringBuffer("alter entity ");
        sql.append(schema.name).append(".");
        sql.append(name).append(" add ");
        int ic = attrTable.getRowCount();
        for ( int ix = 0; ix < count; ix++ ) {
            if ( ix > 0 )
                sql.append(",");
            sql.append("a").append(ic + ix + 1);
            sql.append(new StringBuffer(" varchar rowno ").append(ic + ix + 1).toString());
        }
        connection.execute(sql.toString());
    }
    
    /**
     * Drops the attribute named in the row's ATT_NAME with one alter entity statement.
     */
    protected void dropAttribute(Row row) throws HgException {
        String sql = new StringBuffer("alter entity ").append(schema).append(".").append(name)
                .append(" drop ").append(row.getString("ATT_NAME")).toString();
        connection.execute(sql);
    }
    
    /**
     * Created on the first call; later calls reuse the same EntityAttrEditor.
     */
    private void ensureRowEditor() {
        if ( schemaEditor == null ) {
            schemaEditor = new EntityAttrEditor(schema.name, name, connection);
        }
    }
    
    protected void saveRows() throws HgException {
        ensureRowEditor();
        schemaEditor.openNew();
    }
    
    public RowSet queryRows() throws HgException {
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append(schema).append(".").append(name);
        // An empty whereClause selects every row of the entity.
        if ( whereClause.length() > 0 )
            sql.append(" where ").append(whereClause);
        return connection.query(sql.toString());
    }
    
    /**
     * Removes the row that matches the filter RowFilterUtil builds from that row's values.
     */
    public void deleteRow(Row row) throws HgException {
        String sql = new StringBuffer("delete from ").append(schema).append(".")
                .append(name).append(" where ").append(RowFilterUtil.toWhereClause(row, true)).toString();
        connection.execute(sql);
    }
    
    /**
     * The value is sent as a quoted string; a null is sent as a database NULL.
     */
    public void setValue(Row row, Field column, Object val) throws HgException {
        String sql;
        // The field's short name goes into the set clause; the where clause is built from the
        // whole row.
        String colname = column.getShortName();
        sql = new StringBuffer("update ").append(schema).append(".").append(name)
                .append(" set ").append(colname).append(" = ")
                .append(val == null ? "null" : SqlText.quote(String.valueOf(val))).append(" where ")
                .append(RowFilterUtil.toWhereClause(row, true)).toString();
        connection.execute(sql);
    }
    
    /**
     * Re-queries only when fields is null or reload is true; ordering by rowno keeps fields in
     * attribute order.
     */
    public void loadAttributes(boolean reload) throws HgException {
        if ( fields == null || reload ) {
            fields = new ArrayList();
            RowSet rows = connection.query(new StringBuffer("select * from sys.v_entity_att where schema_name='")
                    .append(schema).append("' and entity_name='").append(name).append("' order by rowno").toString());
            for ( int ix = 0; ix < rows.size(); ix++ ) {
                Row row = rows.get(ix);
                fields.add(new Field(row.getString("ATT_NAME"), row.getInt("DATA_TYPE")));
            }
        }
    }
    
    /**
     * Always forces a reload, so every caller re-queries the attribute view.
     */
    public void ensureLoaded() throws HgException {
        loadAttributes(true);
    }
    
    public ArrayList getChildNodes() throws HgException {
        ArrayList list = new ArrayList();
        // The node list is rebuilt from fresh metadata on each call, one TypedField node per
        // attribute.
        loadAttributes(true);
        for ( int ix = 0; ix < fields.size(); ix++ ) {
            Field col = (Field ) fields.get(ix);
            list.add(new ExplorerNode(new TypedField(manager, col.name, col.type, connection)));
        }
        return list;
    }
    
    protected void onNew() throws HgException {
        ensureAttrEditor();
        attrEditor.openNew();
    }
    
    private void ensureAttrEditor() throws HgException {
        if ( attrEditor == null ) {
            ensureLoaded();
            attrEditor = new RecordDialog(this.schema.name, name, fields, connection);
        }
    }
    
    protected void applyRow(Row row) throws HgException {
        ensureAttrEditor();
        // Fills the shared record dialog with an existing row, unlike onNew, which opens it empty.
        attrEditor.openWithRow(row);
    }
    
    public ArrayList getColumnNames() throws HgException {
        ensureLoaded();
        // Returns the live fields list, so it is replaced, not changed, on the next reload.
        return fields;
    }
    
    /**
     * On a query error the old row set and label stay in place; the table is repainted in either
     * case.
     */
    public void reloadTable() {
        try {
            RowSet set = queryAttrs();
            ((RowSetTableModel ) attrTable.getModel()).rowSet = set;
            cntLbl.setText(new StringBuffer("查询到").append(set.size()).append("条").toString());
        } catch ( HgException ex ) { ErrorDialog.show(null, ex); }
        attrTable.updateUI();
    }
    
    private RowSet queryAttrs() throws HgException {
        // Column order here (rowno, att_name, data_type_name, implement) fixes which column gets
        // the type combo.
        String sql = new StringBuffer("select rowno, att_name, data_type_name, implement from sys.v_entity_att where schema_name='")
                .append(schema).append("' and entity_name='").append(name).append("' order by rowno").toString();
        return connection.query(sql);
    }
    
    protected String getPrefix() {
        // String.valueOf writes "null" when the schema name is null, e.g. "null.E".
        return new StringBuffer(String.valueOf(schema.name)).append(".").append(name).toString();
    }
}
