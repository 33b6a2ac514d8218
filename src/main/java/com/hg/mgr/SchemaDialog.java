package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

/**
 * 模式对话框
 */
public class SchemaDialog extends BaseEditDialog {
	protected String schemaName;
	public void initFields(){
		items.add(new FormField("name", "名称", new InputField()));
	}
	public SchemaDialog(String schemaName, DbConnection executor){
		this.connection = executor;
		this.schemaName = schemaName;
		// E.g. schemaName "XML" gives the label "XML模式". Both fields are set before buildLayout
		// runs.
		objectLabel = this.schemaName + "模式";
		buildLayout();
	}
	protected String getObjectName() {
		return getValue("name");
	}
}
