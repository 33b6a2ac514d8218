/*
 * Edits a dictionary: a name, a cache flag and the query that fills it. buildSql joins these into
 * a create dictionary statement, with the query placed after as and a newline. The extra button
 * opens a query designer, and SQL accepted there replaces the query field.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ColorEditor;
import com.hg.swing.DbConnection;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DictionaryEditor extends BaseEditDialog {
    protected SchemaItem schema;

    public DictionaryEditor(SchemaItem item,DbConnection con) {
        super(con);
        schema=item;
        objectLabel="字典";
    }

    public void setDialogSize(){
        this.setSize(380,300);
    }

    public void initFields(){
        items.add(new FormField("name","名称",new InputField()));
        items.add(new FormField("cache","缓存",new JCheckBox("",true)));
        ColorEditor underline = new ColorEditor();
        FormField field = new FormField("sql", "查询SQL",underline);
        field.height=100;
        items.add(field);
    }

    public String buildSql(){
         StringBuffer sb=new StringBuffer();
         sb.append("create dictionary ");
         sb.append(schema).append(".");
         sb.append(this.getValue("name"));
         // Example: name d, cache checked and query select code, label from t give create
         // dictionary, the schema's string form, .d cache, the text getValue yields for the
         // checkbox, then as, a newline and the query.
         sb.append(" cache ").append(this.getValue("cache"));
         sb.append(" as\n");
         sb.append(this.getValue("sql"));
         return sb.toString();
    }

    protected String getObjectName(){
        return getValue("name");
    }

    //查询设计器
    static FieldPickerDialog queryDesigner;
    /**
     * Shared by every dictionary editor. It records which connection built queryDesigner, compared
     * by reference, so a different connection forces a new designer.
     */
    static DbConnection queryDesignerConnection;

    protected JPanel createButtonPanel(){
        JPanel panel = super.createButtonPanel();
        JButton btn=new JButton("",Resource.getIcon("qrybld"));
        btn.addActionListener(new ActionBase(this){
            public void actionPerformed(ActionEvent evt){
                openQueryDesigner();
            }
        });
        btn.setToolTipText("查询设计");
        panel.add(btn);
        return panel;
    }

    final void openQueryDesigner(){
        // The designer is static. It is created on first use with that editor's executor, and
        // later dictionary editors on the same connection reuse it.
        if(queryDesigner==null || queryDesignerConnection!=connection){
            queryDesigner=new FieldPickerDialog(connection);
            queryDesignerConnection=connection;
        }
        queryDesigner.setVisible(true);
        // If the designer was not accepted, the sql field keeps its current text.
        if(queryDesigner.accepted){
            setValue("sql",queryDesigner.getSql());
        }
    }

}
