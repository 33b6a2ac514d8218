/*
 * Edits a trigger on a table or view. initFields fills the target combo from the catalog views
 * according to objectType and preselects the given table. buildSql assembles create trigger with
 * the target, the type and the body after as and a newline.
 */
package com.hg.mgr;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ColorEditor;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;

public class TriggerEditor extends BaseEditDialog {
    protected SchemaItem schema;
    public String tableName;
    public int objectType;

    public TriggerEditor(SchemaItem item,String name,DbConnection con,int objectType) {
        connection=con;
        schema=item;
        tableName=name;
        objectLabel="触发器";
        this.objectType=objectType;
        // Runs last. initFields reads connection, schema and objectType, and all three are already
        // set at this point.
        buildLayout();
    }

    public void setDialogSize(){
        this.setSize(380,240);
    }

    public void initFields(){
        items.add(new FormField("name","名称",new InputField()));
        EditableComboBox table = new EditableComboBox();
        try{
            // 0: tables, 1: views, 2: both
            if(objectType==0 || objectType==2){
                // Names are matched on schema.name and listed in the order the query returns them.
                RowSet rs0=connection.query("select table_name from sys.v_table where schema_name='"+
                                    schema.name+"'");
                for(int i=0;i<rs0.size();i++){
                    Row r=rs0.get(i);
                    table.addItem(r.getString("TABLE_NAME"));
                }
            }
            if(objectType==1 || objectType==2){
                RowSet rs1 = connection.query("select view_name from sys.v_view where schema_name='" +
                                          schema.name + "'");
                for(int i = 0; i < rs1.size(); i++) {
                    Row r = rs1.get(i);
                    table.addItem(r.getString("VIEW_NAME"));
                }
            }
            // Preselects the name passed to the constructor.
            table.setSelectedItem(tableName);
        }catch(HgException ex){
            // A failed query is only logged. The combo keeps any names added before the failure,
            // and the field is still added.
            ErrorLog.log(HgException.getStackTraceMsg(ex));
        }
        items.add(new FormField("for", "表/视图",table));
        EditableComboBox type = new EditableComboBox();
        // The combo offers SQL and JAVA, but buildSql handles any text other than JAVA the way it
        // handles SQL.
        type.addItem("SQL");
        type.addItem("JAVA");
        items.add(new FormField("type", "类型",type));
        FormField field = new FormField("source", "内容",new ColorEditor());
        field.height=50;
        items.add(field);
    }

    public String buildSql(){
         StringBuffer sb=new StringBuffer();
         sb.append("create trigger ");
         sb.append(schema).append(".");
         // Example: name tr, target orders, type SQL and body B give create trigger, the schema's
         // string form, .tr for orders type SQL as, a newline and B.
         sb.append(this.getValue("name"));
         sb.append(" for ").append(this.getValue("for"));
         sb.append(" type ").append(this.getValue("type"));
         sb.append(" as\n");
         // JAVA source goes through quoteValue. Any other type appends the source as written
         // after "as" and a newline. The type check is an exact, case-sensitive match on "JAVA".
         if(this.getValue("type").equals("JAVA")){
             sb.append(quoteValue("source"));
         }else{
             sb.append(this.getValue("source"));
         }
         return sb.toString();
    }

    protected String getObjectName(){
        return getValue("name");
    }
}
