/*
 * Builds a create synonym statement from a name and a target object. The base constructor builds
 * the layout before schema is assigned, so schema is read only later, in buildSql.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

/**
 * 同义词对话框
 */
public class SynonymDialog extends BaseEditDialog{
	protected SchemaItem schema;
	
	public SynonymDialog(SchemaItem schema, DbConnection connection) {
		super(connection);
		this.schema = schema;
		this.objectLabel = "同义词";
	}
	
	@Override
	public void setDialogSize(){
		setSize(380, 125);
	}
	
	public void initFields(){
		items.add(new FormField("name","名称", new InputField()));
		items.add(new FormField("for", "目标对象", new InputField()));
	}
	
	
	public String buildSql(){
		StringBuffer buffer = new StringBuffer("create synonym ");
		buffer.append(schema).append(".").append(getValue("name"));
		// Starts at 1 to skip the name. Each later field that is not empty adds its own name as
		// the keyword, so S1 and T1 give "create synonym <schema>.S1 for T1".
		for(int i=1;i<items.size();i++){
			FormField field = (FormField)items.get(i);
			if(getValue(field.name).length() > 0){
				buffer.append(" ").append(field.name).append(" ").append(getValue(field.name));
			}
		}
		return buffer.toString();
	}

	@Override
	protected String getObjectName() {
		return getValue("name");
	}
}
