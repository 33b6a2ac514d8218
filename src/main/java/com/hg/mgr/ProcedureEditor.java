/*
 * Dialog that creates a stored procedure. When it has no owning schema item, it first loads schema
 * names from sys.v_schema into a combo. It then adds name, type (SQL or JAVA), return type, source
 * and a parameter table. buildSql assembles "create procedure schema.name", the parameter text,
 * "return R type T as" and the source, which is quoted only for JAVA. An extra button opens a
 * query-builder dialog, and SQL accepted there replaces the source.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ColorEditor;
import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 存储过程编辑器
 */
public class ProcedureEditor extends BaseEditDialog {

    /**
     * This stays null when the one-argument constructor is used, and that null decides whether a
     * schema field is shown and where buildSql takes the schema prefix from.
     */
    protected SchemaItem owner;
    private FieldTablePanel paramEditor;
    static FieldPickerDialog sourceQueryDialog;
    /**
     * Records which executor built sourceQueryDialog, so openQueryBuilder can tell when the shared
     * dialog must be rebuilt.
     */
    private static DbConnection sourceQueryConnection;

    public ProcedureEditor(SchemaItem owner, DbConnection executor) {
        super(executor);
        this.owner = owner;
        this.objectLabel = "存储过程";
    }

    public ProcedureEditor(DbConnection executor) {
        super(executor);
    }

    public void setDialogSize() {
        setSize(380, 400);
    }

    public void initFields() {
        if (owner == null) {
            EditableComboBox cbSchemas = new EditableComboBox();
            // If the schema query fails, the error is logged and the schema field is left out
            // entirely, but the rest of the dialog is still built.
            try {
                RowSet rows = connection.query("select schema_name from sys.v_schema");
                for(int i=0; i<rows.size(); i++) {
                    cbSchemas.addItem(rows.get(i).getString("SCHEMA_NAME"));
                }
                items.add(new FormField("schema", "模式", cbSchemas));
            } catch (HgException x) {
                ErrorLog.log(HgException.getStackTraceMsg(x));
            }
        }
        items.add(new FormField("name", "名称", new InputField()));
        EditableComboBox cbType = new EditableComboBox();
        cbType.addItem("SQL");
        cbType.addItem("JAVA");
        items.add(new FormField("type", "类型", cbType));
        DataTypeComboBox cbReturn = new DataTypeComboBox();
        // Return types are the data types plus a ROWSET entry for procedures that return a row
        // set.
        cbReturn.addItem(new ComboItem("ROWSET", "数据集"));
        items.add(new FormField("return", "返回类型", cbReturn));
        FormField field5 = new FormField("source", "内容", new ColorEditor());
        field5.height = 50;
        items.add(field5);
        // If the parameter table cannot be built, paramEditor stays null. The "param" field is
        // still added around it, and buildSql then writes no parameter text.
        try {
            paramEditor = new FieldTablePanel();
        } catch (HgException x) {
            ErrorDialog.show(x);
        }
        FormField field6 = new FormField("param", "参数", paramEditor);
        field6.height = 50;
        items.add(field6);
    }

    public String buildSql() {
        StringBuffer buf = new StringBuffer("create procedure ");
        // With an owner, its string form is used as the schema prefix; otherwise the chosen schema
        // value is used. For example, schema S and name P give "create procedure S.P" followed by
        // whatever toSqlColumns returns.
        if(owner != null)
            buf.append(owner).append(".");
        else
            buf.append(getValue("schema")).append(".");
        buf.append(getValue("name"));
        try {
            if (paramEditor != null)
                buf.append(paramEditor.toSqlColumns());
        } catch (HgException x) {
            // A failure here is shown, and the statement is still returned without parameter text.
            ErrorDialog.show(null, x);
        }
        buf.append(" return ").append(getValue("return"));
        buf.append(" type ").append(getValue("type"));
        buf.append(" as\n");
        // JAVA source goes through quoteValue, while SQL source is inserted verbatim after "as"
        // and a newline.
        if( getValue("type").equals("JAVA"))
            buf.append(quoteValue("source"));
        else
            buf.append(getValue("source"));
        return buf.toString();
    }

    protected JPanel createButtonPanel() {
        JPanel buttonPanel = super.createButtonPanel();
        JButton btnExplorer = new JButton("", Resource.getIcon("qrybld"));
        btnExplorer.addActionListener(
                new com.hg.swing.ActionBase(this) {
                    public void actionPerformed(ActionEvent e) {
                        openQueryBuilder();
                    }
                });
        btnExplorer.setToolTipText("查询设计");
        buttonPanel.add(btnExplorer);
        return buttonPanel;
    }

    final void openQueryBuilder() {
        // The query builder dialog is static, shared by every editor and kept after first use. It
        // is rebuilt when an editor on a different executor opens it.
        if (sourceQueryDialog == null || sourceQueryConnection != connection) {
            sourceQueryDialog = new FieldPickerDialog(connection);
            sourceQueryConnection = connection;
        }
        // accepted is read as soon as setVisible returns. Only an accepted dialog replaces the
        // source, so cancelling keeps what was typed.
        sourceQueryDialog.setVisible(true);
        if(sourceQueryDialog.accepted) {
            setValue("source", (sourceQueryDialog.getSql()));
        }
    }
    protected String getObjectName(){
        return getValue("name");
    }
}
