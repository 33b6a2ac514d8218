/*
 * Import dialog that builds a create table statement over a text file. initFields adds the base
 * fields, then the file location, charset and separators, and fieldsItem last. buildSql turns each
 * of these into a clause and appends getFieldsSql's text.
 */
package com.hg.mgr;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.talvezo.util.SysMgr;

/**
 * 文本文件导入对话框
 */
public class TextImportDialog extends BaseImportDialog {

	public TextImportDialog(SchemaItem schema, DbConnection connection) {
		super(schema, connection);
	}
	
	
	public static EditableComboBox rowSeparatorCombo(){
		EditableComboBox combo = new EditableComboBox();
		// The Java literal \\n is a backslash followed by n, so this choice reaches the SQL as
		// those two characters, not as a line break.
		combo.addItem("\\n");
		combo.addItem("\\t");
		combo.addItem(",");
		combo.addItem(";");
		combo.addItem("|");
		combo.setEditable(true);
		return combo;
	}
	
	public static EditableComboBox fieldSeparatorCombo(){
		EditableComboBox combo = new EditableComboBox();
		combo.addItem("\\t");
		combo.addItem(",");
		combo.addItem(";");
		combo.addItem("|");
		combo.setEditable(true);
		return combo;
	}
	
	@Override
	public void initFields(){
		super.initFields();
		// The file chooser starts from a path that SysMgr derives from the schema's description.
		items.add(new FormField("url", "URL", new FileSelector(SysMgr.getRealPath(schema.description))));
		items.add(new FormField("charset" , "字符集", new CharsetComboBox()));
		items.add(new FormField("rowsep", "记录分割符", rowSeparatorCombo()));
		items.add(new FormField("fieldsep", "字段分割符", fieldSeparatorCombo()));
		items.add(fieldsItem);
	}
	
	@Override
	public void setDialogSize(){
		setSize(380, 365);
	}
	

	@Override
	protected String buildSql() {
		StringBuffer buffer = new StringBuffer("create table ");
		buffer.append(schema).append(".");
		buffer.append(getValue("name"));
		if(getValue("url").length() > 0){
			buffer.append(" url ").append(quoteValue("url"));
		}
		
		if(getValue("charset").length() > 0){
			buffer.append(" charset ").append(quoteValue("charset"));
		}
		
		if(getValue("rowsep").length() > 0){
			buffer.append(" rowsep '").append(getValue("rowsep")).append("'");
		}
		// Unlike the optional clauses above, fieldsep is always written, as fieldsep '' when
		// empty. Name T1, rowsep \n and fieldsep , give "create table <schema>.T1 rowsep '\n'
		// fieldsep ','".
		buffer.append(" fieldsep '").append(getValue("fieldsep")).append("'");
		
		
		buffer.append(getFieldsSql());
		return buffer.toString();
	}
}
