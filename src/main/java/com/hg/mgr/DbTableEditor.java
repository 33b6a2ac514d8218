/*
 * Edits a table that is backed by another database table. initFields adds a source-table field and
 * a field list to the inherited form, and buildSql turns the form into a create table statement.
 * The extra button queries the source table through the connection and fills the field list from
 * the result's columns. importFields takes the table name from the dbtable field as it stands.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ActionBase;
import com.hg.swing.ColorEditor;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DbTableEditor extends BaseImportDialog {
    FieldsEditDialog fieldList;

    public DbTableEditor(SchemaItem item, DbConnection con) {
        super(item,con);
    }

    public void initFields(){
        super.initFields();
        ColorEditor underline = new ColorEditor();
        FormField field = new FormField("dbtable", "数据库表",underline);
        field.height=20;
        items.add(field);
        try{
            // If the list cannot be created, the error is shown and the field row is still added
            // with fieldList left null.
            fieldList = new FieldsEditDialog();
        }catch(HgException ex){
            ErrorDialog.show(ex);
        }
        fieldsItem = new FormField("field", "字段",fieldList);
        fieldsItem.height=80;
        items.add(fieldsItem);
    }

    public void setDialogSize(){
        this.setSize(400, 360);
    }
    /**
     * Example: name t1 and dbtable orders give create table, the schema's string form, .t1 dbtable
     * and the quoted orders, then whatever getFieldsSql returns.
     */
    protected String buildSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ");
        sb.append(schema).append(".");
        sb.append(this.getValue("name"));
        // The dbtable clause is added only when a source table was entered. The value goes through
        // quoteValue, while the schema and name are appended as they stand.
        if (this.getValue("dbtable").length() > 0) {
            sb.append(" dbtable ").append(quoteValue("dbtable"));
        }
        sb.append(getFieldsSql());
        return sb.toString();
    }

    protected JPanel createButtonPanel(){
        JPanel panel = super.createButtonPanel();
        JButton btn=new JButton("",Resource.getIcon("column"));
        btn.addActionListener(new ActionBase(this){
            public void actionPerformed(ActionEvent evt){
                importFields();
            }
        });
        btn.setToolTipText("导入字段");
        panel.add(btn);
        return panel;
    }

    protected void importFields(){
        StringBuffer sb=new StringBuffer();
        // Example: schema name s1 and dbtable orders give the query #s1 select * from orders. Only
        // the result's column definitions are copied into the field list.
        sb.append("#").append(schema.name).append(" ");
        sb.append("select * from ").append(getValue("dbtable"));
        try{
            RowSet rs=connection.query(sb.toString());
            this.fieldList.loadFields(rs.cloneFields());
        }catch(Exception ex){
            ErrorDialog.show(null,ex);
        }
    }
}
