/*
 * Adds one attribute to an entity. The form collects a name, an optional order number, a type
 * chosen from or typed into a combo, and an optional implementation. buildSql turns these into an
 * alter entity ... add statement for the schema and entity passed to the constructor.
 */
package com.hg.mgr;

import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

public class EntityAttrEditor  extends BaseEditDialog{
    protected String schemaName;
    protected String entityName;

    public EntityAttrEditor(String schemaName,String entityName,DbConnection con) {
        this.connection=con;
        this.objectLabel="属性";
        this.currentName="";
        this.schemaName=schemaName;
        this.entityName=entityName;
        // Runs last, after the connection, the label, the empty currentName and the names that
        // buildSql uses are all set.
        buildLayout();
    }

    protected String buildSql(){
         StringBuffer sb=new StringBuffer();
         sb.append("alter entity ");
         sb.append(this.schemaName).append(".").append(entityName);
         sb.append(" add ");
         sb.append(this.getValue("name")).append(" ");
         sb.append(this.getValue("type"));
         // Example: schema s, entity e, name age, type text INT, rowno 3 and an empty implement
         // give alter entity s.e add age INT rowno followed by 3 quoted.
         if(this.getValue("rowno").length() > 0) {
             sb.append(" rowno ").append(quoteValue("rowno"));
         }
         if(this.getValue("implement").length() > 0) {
             sb.append(" implement ").append(quoteValue("implement"));
         }
         return sb.toString();
    }

    public void initFields(){
        items.add(new FormField("name","名称",new InputField()));
        items.add(new FormField("rowno", "顺序号",new InputField()));

        EditableComboBox type = new EditableComboBox();
        type.addItem(new ComboItem("VARCHAR", "字符串"));
        type.addItem(new ComboItem("INT", "整数"));
        type.addItem(new ComboItem("NUMBER", "数字"));
        items.add(new FormField("type", "类型",type));

        items.add(new FormField("implement", "实现",new InputField()));
    }

    protected void setDialogSize(){
        this.setSize(300,180);
    }

}
