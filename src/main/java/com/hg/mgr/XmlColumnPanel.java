/*
 * Column-adding dialog for XML columns: besides the inherited fields it asks for a format, element
 * and attribute, and buildSql joins the entered values into one alter table ... add statement.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

public class XmlColumnPanel extends AddColumnDialog {

    public XmlColumnPanel(String table, String schema,
            DbConnection connection) {
        super(table, schema, connection);
    }

    /**
     * 通过界面录入的信息，拼出SQL语句
     * @return 生成的SQL
     */
    protected String buildSql() {
        // For table S.T, name C, type X, format ELEMENT, element E and attribute A the text is
        // "alter table S.T add C X format ELEMENT element E attribute A".
        StringBuffer buffer = new StringBuffer("alter table ");
        buffer.append(schemaName).append(".").append(tableName);
        buffer.append(" add ");
        buffer.append(getValue("name")).append(" ");
        buffer.append(getValue("type"));
        // format, element, attribute, sequence, notnull;
        buffer.append(" format ").append(getValue("format"));
        buffer.append(" element ").append(getValue("element"));
        buffer.append(" attribute ").append(getValue("attribute"));
        // sequence is optional and written only when non-empty; not null is added only when
        // notnull is exactly "true".
        if (getValue("sequence").length() > 0) {
            buffer.append(" sequence ").append(getValue("sequence"));
        }
        if (getValue("notnull").equals("true")) {
            buffer.append(" not null ");
        }
        return buffer.toString();
    }

    public void initFields() {
        super.initFields();
        EditableComboBox formatBox = new EditableComboBox();
        // The three format choices and the free-text element and attribute inputs are added after
        // the inherited fields.
        formatBox.addItem(new ComboItem("ELEMENT", "元素"));
        formatBox.addItem(new ComboItem("ROW_ATTRIBUTE", "记录属性"));
        formatBox.addItem(new ComboItem("ELE_ATTRIBUTE", "元素属性"));
        items.add(new FormField("format", "格式", formatBox));
        items.add(new FormField("element", "元素", new InputField()));
        items.add(new FormField("attribute", "属性", new InputField()));
    }

    protected void setDialogSize() {
        setSize(300, 220);
    }
}
