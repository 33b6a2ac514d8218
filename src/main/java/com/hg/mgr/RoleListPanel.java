/*
 * Lists database roles from the sys.v_role view as an explorer node. queryRows feeds the table,
 * deleteRow drops a role, and getChildNodes gives each role its own RolePanel node. getColumnNames
 * and getDefaultValues read the view's column types and comments. New roles are created through
 * one RoleDialog that is made on first use.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 角色列表面板
 */
public class RoleListPanel extends ObjectNode {
	private RoleDialog helper;
	
	/**
	 * Constructor
	 */
	public RoleListPanel(VDBMgr manager, DbConnection connection){
		super(manager, connection, "角色");
	}
	
	@Override
	public RowSet queryRows() throws HgException {
		StringBuffer buffer = new StringBuffer("select role_name from sys.v_role");
		// The inherited filter is inserted as is: role_name like 'A%' yields "... where role_name
		// like 'A%' order by role_name".
		if(whereClause.length() > 0){
			buffer.append(" where ").append(whereClause);
		}
		buffer.append(" order by role_name");
		return connection.query(buffer.toString());
	}
	
	public void deleteRow(Row row) throws HgException{
		String sql = "drop role " + row.getString("ROLE_NAME");
		connection.execute(sql);
	}
	
	protected void afterLayout(){
		RowSetTableModel model = (RowSetTableModel)table.getModel();
		// Shows only column 0, role_name.
		model.columnIndexes = new int[1];
	}
	
	@Override
	public ArrayList getChildNodes() throws HgException {
		// Unlike queryRows, this ignores whereClause and sets no order, so the children follow the
		// order the query returns.
		RowSet rows = connection.query("select role_name from sys.v_role");
		ArrayList nodes = new ArrayList();
		for(int i=0;i<rows.size();i++){
			String roleName = rows.get(i).getString("ROLE_NAME");
			RolePanel panel = new RolePanel(manager, roleName, connection);
			nodes.add(new ExplorerNode(panel));
		}
		return nodes;
	}
	
	public ArrayList getColumnNames() throws HgException {
		// Each remaining column of SYS.V_ROLE becomes a Field with its name and integer type code.
		StringBuffer buffer = new StringBuffer("select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name='V_ROLE'");
		buffer.append(" and column_name <> 'SCHEMA_NAME'");
		RowSet rows = connection.query(buffer.toString());
		ArrayList fields = new ArrayList();
		for(int i=0;i<rows.size();i++){
			Row row = rows.get(i);
			fields.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
		}
		return fields;
	}


	private void ensureHelper(){
		if(helper == null){
			helper = new RoleDialog(connection);
		}
	}
	protected void onNew(){
		ensureHelper();
		helper.openNew();
	}
	
	public HashMap getDefaultValues(){
		try{
			HashMap map = new HashMap();
			StringBuffer sql = new StringBuffer("select column_name, column_comment from sys.v_dic_column");
			sql.append(" where schema_name='SYS' and table_name='V_ROLE'");
			RowSet rs = connection.query(sql.toString());
			for(int i=0;i<rs.size();i++){
				Row row = rs.get(i);
				map.put(row.getString("COLUMN_NAME"), 
						row.getString("COLUMN_COMMENT"));
			}
			return map;
		}catch(HgException e){
			// A failed query yields null rather than an empty map, so callers must check for null.
			return null;
		}
	}


	@Override
	protected String getPrefix() {
		return "sys.v_role";
	}
}
