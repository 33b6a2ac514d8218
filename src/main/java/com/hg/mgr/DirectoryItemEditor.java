/*
 * Dialog for adding an item to one directory. It asks for a name and a target object, and buildSql
 * turns them into an "alter directory … add item … for …" statement. The entered name also serves
 * as the object name.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

/**
 * 目录项添加对话框
 */
public class DirectoryItemEditor extends BaseEditDialog {
    public String directoryName;

    public DirectoryItemEditor(String directoryName, DbConnection conn) {
        super(conn);
        this.directoryName = directoryName;
        this.objectLabel = "目录项";
    }

    public void setDialogSize() {
        setSize(380, 125);
    }

    public void initFields() {
        items.add(new FormField("name", "名称", new InputField()));
        items.add(new FormField("for", "目标对象", new InputField()));
    }

    public String buildSql() {
        StringBuffer sql = new StringBuffer("alter directory ");
        sql.append(directoryName).append(" add item ");
        sql.append(getValue("name"));
        sql.append(" for ").append(getValue("for"));
        return sql.toString();
    }

    protected String getObjectName() {
        return getValue("name");
    }
}
