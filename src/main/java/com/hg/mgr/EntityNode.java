/*
 * Lists the entities of one schema with their implement value and turns table actions into DDL on
 * the shared connection. Rows come from sys.v_entity, limited to the schema. Editing the implement
 * column issues an alter entity statement, deleting issues drop entity, and each tree child is an
 * EntityEditor for one entity. Column metadata and comments come from the catalog entries of a
 * system view whose name is built from the schema's schemaName. For the SYS schema adding,
 * deleting and filtering are switched off, and new entities go through one lazily built
 * EntityEditDialog.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class EntityNode extends ObjectNode {
    public SchemaItem schema; // 目录

    private EntityEditDialog helper; // 实体编辑窗

    public EntityNode(VDBMgr vdbmgr, SchemaItem schemaItem, DbConnection dbcon) {
        super(vdbmgr, dbcon, "实体");
        this.schema = schemaItem;
        this.connection = dbcon;
        // Copy is enabled for every schema. The SYS check below removes only add, delete and
        // filter.
        this.copyEnabled = true;

        if (this.schema.schemaName.equals("SYS")) {
            this.addEnabled = false;
            this.deleteEnabled = false;
            this.filterable = false;
        }
    }

    /**
     * 查询实体列表
     */
    public RowSet queryRows() throws HgException {
        // Only entity_name and implement are selected. This makes column 0 the name and column 1
        // the implement value that afterLayout marks editable.
        StringBuffer buf = new StringBuffer(
            "select entity_name,implement from sys.v_entity");
        buf.append(buildWhereClause());
        buf.append(" order by entity_name");
        return this.connection.query(buf.toString());
    }

    protected String getFilter() {
        StringBuffer filter = new StringBuffer("schema_name='");
        filter.append(this.schema.name).append("'");

        return filter.toString();
    }
    
    public void dropEntity(Row row, boolean lock) throws HgException{
        // Builds drop entity with the schema-qualified entity name and runs it; errors propagate
        // as HgException.
        StringBuffer stringBuffer = new StringBuffer("drop entity ");
        stringBuffer.append(this.schema).append(".");
        stringBuffer.append(row.getString("ENTITY_NAME"));
        this.connection.execute(stringBuffer.toString());
    }

    /**
     * 删除指定实体
     */
    public void deleteRow(Row row) throws HgException {
        // Deleting a row drops the entity with lock passed as false.
        dropEntity(row, false);
    }

    protected ArrayList getToolActions(){
        ArrayList toolItems = new ArrayList();
        
        // The SQL action is offered only outside the schema whose name is SYS. For SYS the
        // returned list is empty.
        if(!this.schema.name.equals("SYS")){
            ToolAction toolItem = new ToolAction("SQL",
                    Resource.getIcon("sql"), this) {
                // 显示所选实体的创建SQL
                public void actionPerformed(ActionEvent evt) {
                    int[] rows = table.getSelectedRows();
                    RowSetTableModel model = (RowSetTableModel) table.getModel();
                    RowSet rs = model.rowSet;
                    StringBuffer sql = new StringBuffer();

                    try {
                        for (int i = 0; i < rows.length; i++) {
                            if (i > 0) {
                                sql.append(" union all ");
                            }

                            // Selected rows become one union all query of create_sql calls of kind
                            // 'entity'. Rows A and B of schema S give two result rows, shown one
                            // statement per line.
                            sql.append("select ").append("create_sql('")
                                .append(schema.name).append(".");
                            sql.append(rs.get(rows[i]).get("ENTITY_NAME"));
                            sql.append("', 'entity')");
                        }

                        rs = connection.query(sql.toString());
                        sql.setLength(0);

                        for (int i = 0; i < rs.size(); i++) {
                            sql.append(rs.getCellValue(i, 0)).append("\n");
                        }

                        MessageDialogs.showText(sql.toString());
                    } catch (HgException ex) {
                        ErrorDialog.show(ex);
                    }
                }
            };
            toolItems.add(toolItem);
        }

        return toolItems;
    }
    
    public ArrayList getChildNodes() throws HgException{
        // One ExplorerNode per entity in entity_name order, each wrapping an EntityEditor opened
        // on that entity.
        String sql = "select * from sys.v_entity where schema_name='" + this.schema + "'" +
            " order by entity_name";
        
        RowSet rs = this.connection.query(sql);
        ArrayList list = new ArrayList();
        EntityEditor panel = null;
        ExplorerNode node = null;
        String caption = null;
        
        for(int i = 0; i < rs.size(); i++){
            caption = rs.get(i).getString("ENTITY_NAME");
            panel = new EntityEditor(manager, this.schema,
                    caption, connection);
            node = new ExplorerNode(panel);
            list.add(node);
        }

        return list;
    }

    private void ensureHelper() {
        if (this.helper == null) {
            this.helper = new EntityEditDialog(this.schema, this.connection);
        }
    }

    protected void onNew() {
        ensureHelper();
        this.helper.openNew();
    }

	public ArrayList getColumnNames() throws HgException {
		StringBuffer buf = new StringBuffer(
				"select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_");
		// The view name is assembled as V_ plus schemaName plus _TABLE. For a schemaName of APP,
		// the columns of SYS.V_APP_TABLE are listed, without SCHEMA_NAME.
		buf.append(this.schema.schemaName);
		buf.append("_TABLE' and column_name <> 'SCHEMA_NAME'");

		RowSet rs = this.connection.query(buf.toString());
		ArrayList list = new ArrayList();

		for (int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			list.add(new Field(row.getString("COLUMN_NAME"), row
					.getInt("DATA_TYPE")));
		}

		return list;
	}

	public HashMap getDefaultValues() {
		try {
			StringBuffer sqlBuf = new StringBuffer(
					"select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_");
			// Reads comments for the same V_<schemaName>_TABLE view and returns null when the
			// query fails.
			sqlBuf.append(this.schema.schemaName).append("_TABLE'");
			RowSet rs = this.connection.query(sqlBuf.toString());
			HashMap map = new HashMap();

			for (int i = 0; i < rs.size(); i++) {
				Row row = rs.get(i);
				map.put(row.getString("COLUMN_NAME"), row
						.getString("COLUMN_COMMENT"));
			}

			return map;
		} catch (HgException ex) {
			return null;
		}
	}

	protected String getPrefix() {
		return "sys.v_entity";
	}

    /**
     * 修改指定单元的值
     */
	public void setValue(Row row, Field field, Object value) 
        throws HgException {
        // Only the IMPLEMENT column produces DDL. Edits to any other column return without running
        // a statement.
        if (field.name.equals("IMPLEMENT")) {
            StringBuffer ddl = new StringBuffer("alter entity ");
            ddl.append(this.schema).append(".");
            ddl.append(row.get("ENTITY_NAME")).append(" set implement ");
            // The new value is quoted by SqlText.quote, so set implement is followed by a string
            // literal.
            ddl.append(SqlText.quote(value.toString()));
            connection.execute(ddl.toString());
        }
    }

    // 设置某些单元可编辑
    protected void afterLayout() {
        RowSetTableModel model = (RowSetTableModel) this.table.getModel();
        // Column 1 is the implement column of the listing query and is the only one listed as
        // editable.
        model.editableColumns = new int[] { 1 };
    }
}
