/*
 * Creates a schema of a given type, RAM unless another type is passed in. buildSql emits create
 * schema, the name field, then type and the inherited schemaName.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;

public class RamSchemaEditor extends SchemaDialog {

    public RamSchemaEditor(DbConnection connection){
        this("RAM",connection);
    }

    public RamSchemaEditor(String type,DbConnection connection){
        super(type,connection);
    }

    public void setDialogSize(){
        this.setSize(300,100);
    }

    public String buildSql(){
         StringBuffer sb=new StringBuffer();
         sb.append("create schema ");
         sb.append(this.getValue("name"));
         sb.append(" type ").append(this.schemaName);
         return sb.toString();
    }
}
