/*
 * Dialog with a single name field that builds a create directory statement, nesting the new name
 * under parentDir when one is given.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

/**
 * 目录创建对话框
 */
public class CreateDirectoryDialog extends BaseEditDialog {
	private String parentDir;
	public CreateDirectoryDialog(DbConnection executor, String parentDir){
		this.connection = executor;
		objectLabel = "目录";
		this.parentDir = parentDir;
		buildLayout();
	}
	public void setDialogSize(){
		setSize(380, 100);
	}
	public void initFields(){
		items.add(new FormField("name", "名称", new InputField()));
	}
	protected String getObjectName() {
		return getValue("name");
	}
	protected String buildSql(){
		StringBuffer sb = new StringBuffer("create directory ");
		// parentDir must not be null; e.g. parentDir a/b and name c give create directory a/b/c,
		// while an empty parentDir gives create directory c.
		if (parentDir.length() > 0){
			sb.append(parentDir + "/" + getValue("name"));
		}else{
			sb.append(getValue("name"));
		}
		return sb.toString();
	}
}
