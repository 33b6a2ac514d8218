/*
 * Edits a table defined by a Java class: the inherited fields, then a class field, then the
 * inherited fieldsItem. buildSql emits create table, adds a quoted class clause only when the
 * class field is non-empty, and ends with getFieldsSql.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

public class JavaClassEditor extends BaseImportDialog {

    public JavaClassEditor(SchemaItem schema,DbConnection con) {
        super(schema,con);
    }

    public void initFields(){
        super.initFields();
        items.add(new FormField("class", "JAVA类",new InputField()));
        items.add(fieldsItem);
    }

    public void setDialogSize(){
        this.setSize(380,320);
    }

    protected String buildSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ");
        sb.append(schema).append(".");
        sb.append(this.getValue("name"));
        if (this.getValue("class").length() > 0) {
            sb.append(" class ").append(quoteValue("class"));
        }
        sb.append(getFieldsSql());
        return sb.toString();
    }
}
