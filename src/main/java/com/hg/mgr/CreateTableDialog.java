/*
 * Adds the column definitions to the import dialog's fields and builds a create table statement
 * qualified by the inherited schema.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;

/**
 * 创建表对话框
 */
public class CreateTableDialog extends BaseImportDialog{
	public CreateTableDialog(SchemaItem schemaItem, DbConnection executor){
		super(schemaItem, executor);
	}
	public void initFields(){
		super.initFields();
		items.add(fieldsItem);
	}
	public void setDialogSize(){
		setSize(380, 300);
	}
	protected String buildSql(){
		StringBuffer sb = new StringBuffer("create table ");
		sb.append(schema).append(".");
		sb.append(getValue("name"));
		// E.g. schema XML and name T give create table XML.T followed by the text from
		// getFieldsSql.
		sb.append(getFieldsSql());
		return sb.toString();
	}
}
