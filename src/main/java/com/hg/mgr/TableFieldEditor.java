/*
 * Add-column dialog that adds an expression field to the parent's fields and writes an "alter
 * table … add" statement. The expression and sequence clauses appear only when those fields are
 * non-empty.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

public class TableFieldEditor extends AddColumnDialog {

    public TableFieldEditor(String tableName, String schemaName, DbConnection executor) {
        super(tableName, schemaName, executor);
    }

    protected String buildSql() {
        // For example, schema S, table T, column C, type INT, sequence Q and not-null true give
        // "alter table S.T add C INT sequence Q not null ". The expression, when present, goes
        // through quoteValue.
        StringBuffer sql = new StringBuffer("alter table ");
        sql.append(schemaName).append(".").append(tableName);
        sql.append(" add ");
        sql.append(getValue("name")).append(" ");
        sql.append(getValue("type"));
        if (getValue("field_exp").length() > 0)
            sql.append(" field_exp ").append(quoteValue("field_exp"));
        if (getValue("sequence").length() > 0)
            sql.append(" sequence ").append(getValue("sequence"));

        if (getValue("notnull").equals("true"))
            sql.append(" not null ");
        return sql.toString();
    }

    public void initFields() {
        super.initFields();
        items.add(new FormField("field_exp", "表达式", new InputField()));

    }

    protected void setDialogSize() {
        setSize(300, 180);
    }
}
