/*
 * Builds an alter table statement that adds one column to schemaName.tableName from four form
 * fields, and relies on the base dialog for layout, execution and SQL preview. The constructor
 * uses the base no-argument constructor, assigns connection, label and names first, and then calls
 * buildLayout itself, which in turn calls initFields.
 */
package com.hg.mgr;

import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import javax.swing.JCheckBox;

/**
 * 添加字段对话框
 */
public class AddColumnDialog extends BaseEditDialog {
	protected String schemaName;
	protected String tableName;
	
	/**
	 * Constructor
	 */
	public AddColumnDialog(String schemaName, String tableName, DbConnection connection){
		this.connection = connection;
		this.objectLabel = "字段";
		this.currentName = "";
		this.schemaName = schemaName;
		this.tableName = tableName;
		
		buildLayout();
	}
	
	@Override
	protected String buildSql(){
		StringBuffer buffer = new StringBuffer("alter table ");
		buffer.append(this.schemaName).append(".").append(tableName);
		buffer.append(" add ");
		buffer.append(getValue("name")).append(" ");
		buffer.append(getValue("type"));
		// Optional clauses are added only when set: name AGE, type INT, an empty sequence and
		// notnull "true" give "alter table S.T add AGE INT not null ".
		if(getValue("sequence").length() > 0){
			buffer.append(" sequence ").append(getValue("sequence"));
		}
		if(getValue("notnull").equals("true")){
			buffer.append(" not null ");
		}
		return buffer.toString();
	}
	
	
	public void initFields(){
		items.add(new FormField("name","名称", new InputField()));
		EditableComboBox typeBox = new EditableComboBox();
		typeBox.addItem(new ComboItem("VARCHAR", "字符串"));
		typeBox.addItem(new ComboItem("INT", "整数"));
		typeBox.addItem(new ComboItem("NUMBER", "数字"));
		items.add(new FormField("type", "类型", typeBox));		
		items.add(new FormField("sequence","序列", new InputField()));
		items.add(new FormField("notnull", "非空", new JCheckBox()));
	}
	
	@Override
	protected void setDialogSize(){
		setSize(300, 160);
	}
}
