/*
 * Collects an index definition in a form and turns it into a CREATE INDEX statement. initFields
 * adds three fields under the keys "name", "on" and "fields": a name box, a combo box of tables
 * and/or views of the schema loaded from the system catalog, and an editor for the indexed
 * columns. buildSql later reads those three values by key.
 */
package com.hg.mgr;

import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;
import com.hg.data.RowSet;
import com.hg.swing.ColorEditor;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

public class CreateIndexDialog extends BaseEditDialog{
	protected SchemaItem schema;
	public  String tableName;
	public int objectType;
	/**
	 * objectType picks which catalog names fill the target combo: 0 loads tables, 1 loads views,
	 * and 2 loads both.
	 */
	public CreateIndexDialog(SchemaItem schema, String tableName, DbConnection conn, int objectType){
		this.connection = conn;
		this.schema = schema;
		this.tableName = tableName;
		this.objectLabel="索引";
		this.objectType = objectType;
		buildLayout();
	}

	@Override
	public void setDialogSize() {
		setSize(380, 240);

	}

	@Override
	public void initFields() {
		InputField name = new InputField();
		FormField f1 = new FormField("name", "名称", name);
		items.add(f1);
		
		EditableComboBox cb = new EditableComboBox();
		
		// If a catalog query fails, the error is only logged: the combo keeps any names already
		// added, the preselection is skipped and the form is still built.
		try {
			if(objectType == 0 || objectType == 2){
		
				RowSet rs = connection.query(new StringBuffer("select table_name from sys.v_table where schema_name='").append(schema.name).append("'").toString());
				for(int i = 0; i< rs.size() ; i++)
					cb.addItem(rs.get(i).getString("TABLE_NAME"));
	
			}
			if(objectType == 1 || objectType == 2){
				RowSet rs2 = connection.query(new StringBuffer("select view_name from sys.v_view where schema_name='").append(schema.name).append("'").toString());
				for(int i = 0; i< rs2.size() ; i++)
					cb.addItem(rs2.get(i).getString("VIEW_NAME"));
			}
			cb.setSelectedItem(tableName);
		} catch (HgException e) {
			ErrorLog.log(HgException.getStackTraceMsg(e));
		}
		


		FormField f3 = new FormField("on", "表/视图", cb);
		items.add(f3);
		
		ColorEditor fields = new ColorEditor();
		FormField f5 = new FormField("fields", "索引项", fields);
		f5.height=50;
		items.add(f5);

	}

	@Override
	public String buildSql() {
		StringBuffer sb = new StringBuffer("create index ");
		// Qualifies the index name with the schema's string form, so name IDX1, target T1 and
		// fields A,B give: create index <schema>.IDX1 on T1 (A,B).
		sb.append(schema).append(".").append(getValue("name"));
		sb.append(" on ").append(getValue("on"));
		
		sb.append(" (").append(getValue("fields")).append(")");
		return sb.toString();
	}

	@Override
	protected String getObjectName() {
		return getValue("name");
	}

}
