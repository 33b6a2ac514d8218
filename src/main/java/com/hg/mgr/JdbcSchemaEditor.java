/*
 * Dialog that creates a JDBC-type schema. initFields appends the connection fields after the
 * parent's fields and builds a combo of known database types, and createTablePanel shows that
 * combo's model as a list beside the form. Picking a list entry copies that type's preset values
 * into the form fields. buildSql then writes a create schema statement with the text settings in
 * single quotes and the load type bare. createTablePanel reads dbTypeBox, which only initFields
 * sets, so the fields must be initialised before the panel is built.
 */
package com.hg.mgr;

import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.DbTypeInfo;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 添加JDBC模式对话框
 */
public class JdbcSchemaEditor  extends SchemaDialog {

    // 数据库类型
    EditableComboBox dbTypeBox;

    public JdbcSchemaEditor(DbConnection executor) {
        super("JDBC", executor);
    }

    public void setDialogSize() {
        setSize(440, 280);
    }

    public void initFields() {
        // The parent's fields come first. "name", which buildSql and the list listener read, is
        // not added in this method.
        super.initFields();
        // The box is kept in a field rather than added to items, because its model backs the list
        // in createTablePanel.
        dbTypeBox = createDbTypeModel();
        items.add(new FormField("driver", "驱动", new InputField()));
        items.add(new FormField("url", "URL", new InputField()));
        items.add(new FormField("user", "用户", new InputField()));
        items.add(new FormField("password", "口令", new InputField()));
        items.add(new FormField("loadtype", "装载方式", createLoadTypeModel()));
                items.add(new FormField("dbschema", "模式", new InputField()));
    }

    public static EditableComboBox createDbTypeModel() {
        EditableComboBox box = new EditableComboBox();
        DbTypeInfo[] types = DbTypeInfo.all();
        for(int i=0; i<types.length; i++)
            box.addItem(types[i]);
        return box;
    }

    public static EditableComboBox createLoadTypeModel() {
        EditableComboBox box = new EditableComboBox();
        // Each ComboItem pairs the code written into the SQL (AUTO or DEFINE) with its displayed
        // label.
        box.addItem(new ComboItem("AUTO", "自动"));
        box.addItem(new ComboItem("DEFINE", "定义"));
        return box;
    }

    public String buildSql() {
        StringBuffer sql = new StringBuffer();
        sql.append("create schema ");
        sql.append(getValue("name"));
        sql.append(" type jdbc ");
        sql.append(" driver '").append(getValue("driver")).append("' ");
        sql.append(" url '").append(getValue("url")).append("' ");
        sql.append(" user '").append(getValue("user")).append("' ");
        sql.append(" password '").append(getValue("password")).append("' ");
        sql.append(" dbschema '").append(getValue("dbschema")).append("' ");
        // The load type is appended without quotes, unlike the settings above. For example, name
        // S, driver d, url u and load type AUTO give "create schema S type jdbc  driver 'd'  url
        // 'u' … loadtype AUTO".
        sql.append(" loadtype ").append(getValue("loadtype"));
        return sql.toString();
    }

    protected JPanel createTablePanel() {
        JPanel result = new JPanel();
        JPanel entryPanel = super.createTablePanel();
        result.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.BOTH;
        // The list shares dbTypeBox's model, so it shows the same DbTypeInfo entries from
        // DbTypeInfo.all().
        JList list = new JList(dbTypeBox.getModel());
        list.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                // The cast holds because every element of the shared model was added from
                // DbTypeInfo.all(). Selecting an entry overwrites all seven form values, including
                // any typed by hand.
                DbTypeInfo info = (DbTypeInfo) ((JList)e.getSource()).getSelectedValue();
                setValue("name", info.name);
                setValue("driver", info.driver);
                setValue("url", info.url);
                setValue("user", info.user);
                setValue("password", info.password);
                setValue("dbschema", info.dbschema);
                setValue("loadtype", info.loadtype);
            }
        });

        // Widths 20 and 80 give the list about a fifth of any extra width and the form the rest,
        // while both stretch fully in height.
        constraints.weightx = 20;
        constraints.weighty = 100;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;

        constraints.gridy = 0;

        constraints.gridx = 0;
        result.add(new JScrollPane(list), constraints);

        constraints.weightx = 80;
        constraints.gridx = 1;
        result.add(entryPanel, constraints);
        return result;
    }
}
