/*
 * Form for creating a view: name, cache delay, time unit and query SQL, assembled by buildSql into
 * one create view statement. An extra button opens a query designer shared by every editor, and
 * its result, if accepted, replaces the SQL field.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ColorEditor;
import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 视图维护界面
 */
public class ViewEditor extends BaseEditDialog {
    protected SchemaItem schema;
    /**
     * Shared by every ViewEditor and rebuilt, on use, whenever the opening editor's connection
     * differs from the one it was built with.
     */
    static FieldPickerDialog queryBuilder;
    private static DbConnection queryBuilderConn;
    
    public ViewEditor ( SchemaItem item, DbConnection conn ) {
        super(conn);
        schema = item;
        objectLabel = "视图";
    }
    
    public void setDialogSize() {
        this.setSize(380, 300);
    }
    
    public void initFields() {
        items.add(new FormField("name", "名称", new InputField()));
        // Defaults to "0", so the delay clause is written unless the field is cleared.
        items.add(new FormField("delay", "数据缓存时长", new InputField("0")));
        EditableComboBox combo = new EditableComboBox();
        combo.addItem(new ComboItem("s", "秒"));
        combo.addItem(new ComboItem("m", "分钟"));
        combo.addItem(new ComboItem("h", "小时"));
        combo.addItem(new ComboItem("d", "天"));
        items.add(new FormField("time_unit", "时间单位", combo));
        ColorEditor editor = new ColorEditor();
        FormField field = new FormField("sql", "查询SQL", editor);
        field.height = 100;
        items.add(field);
    }
    
    /**
     * Name v1, delay 5, unit value u and query Q give "create view S.v1 delay 5u as\nQ"; an empty
     * delay drops the whole delay clause.
     */
    public String buildSql() {
        StringBuffer sql = new StringBuffer("create view ");
        sql.append(schema).append(".");
        sql.append(this.getValue("name"));
        if ( this.getValue("delay").length() > 0 )
            sql.append(" delay ").append(this.getValue("delay")).append(this.getValue("time_unit"));
        sql.append(" as\n" );
        sql.append(this.getValue("sql"));
        return sql.toString();
    }
    
    protected String getObjectName() { return this.getValue("name"); }
    
    protected JPanel createButtonPanel() {
        JPanel panel = super.createButtonPanel();
        JButton btn = new JButton("", Resource.getIcon("qrybld"));
        btn.addActionListener(new ActionBase(this) { 
            public void actionPerformed(ActionEvent evt) { 
                openQueryBuilder(); 
                } 
            });
        btn.setToolTipText("查询设计");
        panel.add(btn);
        return panel;
        }
    
    final void openQueryBuilder() {
        // Rebuilt whenever this editor's connection is a different object from the one the shared
        // designer was built for.
        if ( queryBuilder == null || queryBuilderConn != connection ) {
            queryBuilder = new FieldPickerDialog(connection);
            queryBuilderConn = connection;
        }
        queryBuilder.setVisible(true);
        // The SQL field changes only when the designer reports acceptance.
        if ( queryBuilder.accepted ) {
            this.setValue("sql", queryBuilder.getSql());
        }
    }
}
