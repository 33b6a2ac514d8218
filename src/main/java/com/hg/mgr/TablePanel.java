/*
 * Lists and manages the tables of one schema through the view sys.v_<kind>_table, where the kind
 * is schema.schemaName (such as XML, TXT, EXCEL or JDBC) and rows are filtered by schema.name.
 * Deletion, full deletion, commit and rollback each run one SQL statement per selected table,
 * while creating and copying tables go through dialogs built on first use. Cell edits become
 * comment on table or alter table ... set statements whose option depends on both kind and column.
 * afterLayout installs editors at fixed column positions, which must match the view's column order
 * for the kind.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.talvezo.util.UrlStream;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;

public class TablePanel extends ObjectNode {

	public SchemaItem schema;
	
	// 新建表对话框，按模式类型创建
	private BaseImportDialog dataHandler;

	// 复制对话框
	private	SaveAsDialog	copyDialog;
	
	public TablePanel(VDBMgr owner, SchemaItem schema, DbConnection conn) {
		super(owner, conn, "表");
		this.schema = schema;
		
		// Copy is offered for every kind; the SYS kind loses add, delete and filtering.
		copyEnabled = true;
		if ( this.schema.schemaName.equals("SYS")) {
			addEnabled = false;
			deleteEnabled = false;
			filterable = false;
		}
	}

	public RowSet queryRows() throws HgException {
		StringBuffer sb = new StringBuffer("select * from sys.v_");
		// For kind TXT this reads sys.v_TXT_table, then the where clause, sorted by table_name.
		sb.append(schema.schemaName).append("_table")
		.append(buildWhereClause()).append(" order by table_name");
		return connection.query(sb.toString());
	}
	
	protected String getFilter() {
		return "schema_name='" + schema.name + "'";
	}

	/**
	 * 打开表对应的源文件，启动失败时忽略异常
	 */
	protected void openTableFile(Row r) {
		// A missing TABLE_URL reads as empty, and an empty value opens nothing.
		String s = r.getString("TABLE_URL", "");
		if (s.length() > 0) {
			String path = UrlStream.getBaseUrl(SysMgr.getRealPath(schema.description));
			// The table URL is appended as is to the base URL derived from the real path of
			// schema.description; if the desktop cannot open the file, the exception is dropped.
			path = path + s;
			try {
				Desktop.getDesktop().open(new File(path));
			} catch (Exception e) {
			}
		}
	}
	
	public void dropTable(Row row, boolean fully) throws HgException {
		// With fully set the statement gains the keyword fully; deleteRow passes false and the
		// full-delete action passes true.
		StringBuffer sb = new StringBuffer("drop table ");
		sb.append(schema).append(".")
		.append(row.getString("TABLE_NAME"))
		.append(fully ? " fully " : "");
		connection.execute(sb.toString());
	}
	
	public void deleteRow(Row row) throws HgException {
		dropTable(row, false);
	}
	
	protected ArrayList getToolActions() {
		ArrayList list = new ArrayList();
		// The SQL action is skipped when schema.name is SYS.
		if (!schema.name.equals("SYS")) {
			list.add(new ToolAction("SQL", Resource.getIcon("sql"), this) {
				public void actionPerformed(ActionEvent e) {
					int[] rows = table.getSelectedRows();
					RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
					StringBuffer sb = new StringBuffer();
					try {
						// Selected tables A and B in schema S yield select create_sql('S.A',
						// 'table') union all select create_sql('S.B', 'table'); the first cell of
						// each result row is then shown on its own line.
						for (int i = 0; i < rows.length; i++) {
							if (i > 0) sb.append(" union all ");
							sb.append("select ").append("create_sql('").append(schema.name).append(".");
							sb.append(rs.get(rows[i]).get("TABLE_NAME"));
							sb.append("', 'table')");
						}
						rs = connection.query(sb.toString());
						sb.setLength(0);
						for (int i = 0; i < rs.size(); i++) {
							sb.append(rs.getCellValue(i, 0)).append("\n");
						}
						MessageDialogs.showText(sb.toString());
					} catch (HgException ex) {
						ErrorDialog.show(ex);
					}
				}
			});
		}
		list.add(new ToolAction("提交表", Resource.getIcon("commit"), this) {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				// Each table gets its own statement; a failure shows an error and the loop goes
				// on, and the closing message appears whatever the outcome.
				for (int i = 0; i < rows.length; i++) {
					try {
						StringBuffer sb = new StringBuffer();
						sb.append("commit table ").append(schema).append(".")
						.append(rs.get(rows[i]).getString("TABLE_NAME"));
						connection.execute(sb.toString());
					} catch (HgException ex) {
						ErrorDialog.show(ex);
					}
				}
				JOptionPane.showMessageDialog(null, "提交完毕");
			}
		});
		list.add(new ToolAction("回滚表", Resource.getIcon("rollback"), this) {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				// Same per-table loop as commit, using rollback table.
				for (int i = 0; i < rows.length; i++) {
					try {
						StringBuffer sb = new StringBuffer();
						sb.append("rollback table ").append(schema).append(".")
						.append(rs.get(rows[i]).getString("TABLE_NAME"));
						connection.execute(sb.toString());
					} catch (HgException ex) {
						ErrorDialog.show(ex);
					}
				}
				JOptionPane.showMessageDialog(null, "回滚完毕");
			}
		});
		
		list.add(new ToolAction("彻底删除", Resource.getIcon("delfully"), this) {
			public void actionPerformed(ActionEvent e) {
				if (table.getSelectedRows().length <= 0) return;
				
				// Nothing is dropped unless the user answers yes.
				int res = JOptionPane.showConfirmDialog(null, "该操作会删除表文件或数据库表，确实要彻底删除吗?", "删除", JOptionPane.YES_NO_OPTION);
				if (res != JOptionPane.YES_OPTION) return;
				
				int[] rows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				for (int i = 0; i < rows.length; i++) {
					try {
						dropTable(rs.get(rows[i]), true);
					} catch (HgException ex) {
						ErrorDialog.show(ex);
					}
				}
				JOptionPane.showMessageDialog(null, "删除完毕");
				// Reloads the list so the dropped tables disappear.
				refresh();
			}
		});
		// Opening files is offered for XML, TXT, EXCEL and HTML kinds; BIN tables get a file
		// editor in afterLayout but no open action.
		if (schema.schemaName.equals("XML") || schema.schemaName.equals("TXT")
				|| schema.schemaName.equals("EXCEL") || schema.schemaName.equals("HTML")) {
			list.add(new ToolAction("打开文件", Resource.getIcon("open"), this) {
				public void actionPerformed(ActionEvent e) {
					if (table.getSelectedRows().length <= 0) return;
					int[] rows = table.getSelectedRows();
					RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
					for (int i = 0; i < rows.length; i++) {
						try {
							openTableFile(rs.get(rows[i]));
						} catch (Exception ex) {
						}
					}
				}
			});
		}
		return list;
	}

	public ArrayList getChildNodes() throws HgException {
		StringBuffer sb = new StringBuffer("select * from sys.v_");
		sb.append(schema.schemaName).append("_table where schema_name='")
		.append(schema).append("' order by table_name");

		RowSet rs = connection.query(sb.toString());
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			// Each table becomes an ExplorerNode around a TableEditorPanel for that table name.
			String tname = rs.get(i).getString("TABLE_NAME");

			TableEditorPanel tedit = new TableEditorPanel(manager, schema, tname, connection);
			list.add(new ExplorerNode(tedit));
		}
		
		return list;
	}

	private void initDataHandler() {
		if (dataHandler == null) {
			// The handler is picked once by kind, with RAM and BIN sharing CreateTableDialog;
			// kinds not listed, SYS among them, leave dataHandler null.
			if (schema.schemaName.equals("RAM")) {
				dataHandler = new CreateTableDialog(schema, connection);
			} else if (schema.schemaName.equals("BIN")) {
				dataHandler = new CreateTableDialog(schema, connection);
			} else if (schema.schemaName.equals("XML")) {
				dataHandler = new XmlEntityMgr(schema, connection);
			} else if (schema.schemaName.equals("EXCEL")) {
				dataHandler = new ExcelTableMgr(schema, connection);
			} else if (schema.schemaName.equals("TXT")) {
				dataHandler = new TextImportDialog(schema, connection);
			} else if (schema.schemaName.equals("JDBC")) {
				dataHandler = new DbTableEditor(schema, connection);
			} else if (schema.schemaName.equals("JAVA")) {
				dataHandler = new JavaClassEditor(schema, connection);
			} else if (schema.schemaName.equals("HTML")) {
				dataHandler = new WebTableEditor(schema, connection);
			}
		}
	}
	
	protected void onNew() {
		initDataHandler();
		dataHandler.openNew();
	}

	public ArrayList getColumnNames() throws HgException {
		// For kind EXCEL this reads the columns of SYS.V_EXCEL_TABLE, leaving out SCHEMA_NAME,
		// each as a Field of name and type code.
		StringBuffer sb = new StringBuffer("select column_name, data_type from sys.v_view_column")
		.append(" where schema_name='SYS' and view_name = 'V_")
		.append(schema.schemaName).append("_TABLE' and column_name <> 'SCHEMA_NAME'");
		RowSet rs = connection.query(sb.toString());
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			Field field = new Field(r.getString("COLUMN_NAME"), r.getInt("DATA_TYPE"));
			list.add(field);
		}
		return list;
	}
	
	public HashMap getDefaultValues() {
		try {
			StringBuffer sb = new StringBuffer("select column_name, column_comment from sys.v_dic_column");
			sb.append(" where schema_name='SYS' and table_name='V_");
			sb.append(schema.schemaName).append("_TABLE'");
			RowSet rs = connection.query(sb.toString());
			HashMap map = new HashMap();
			for (int i = 0; i < rs.size(); i++) {
				Row r = rs.get(i);
				map.put(r.getString("COLUMN_NAME"), r.getString("COLUMN_COMMENT"));
			}
			return map;
		} catch (HgException e) {
			// Returns null rather than an empty map when the dictionary query fails.
			return null;
		}
	}

	protected String getPrefix() {
		// Same view name that queryRows reads, e.g. sys.v_XML_table.
		StringBuffer sb = new StringBuffer("sys.v_");
		sb.append(schema.schemaName).append("_table");
		return sb.toString();
	}

	protected void applyRow(Row row) throws HgException {
		String tableName = row.getString("TABLE_NAME");
		initCopyDialog();
		// A failed dialog construction leaves copyDialog null, and the copy is skipped.
		if (copyDialog == null) return;
		copyDialog.setValue("name", tableName);
		// accepted is read as soon as setVisible returns, so the dialog has to block until it
		// closes.
		copyDialog.setVisible(true);
		if (copyDialog.accepted) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(copyDialog.buildSql());
				// The dialog's SQL is followed by a select of all rows of the source table, e.g.
				// ... select * from S.T for schema S and table T.
				sb.append(" select * from ").append(schema.name).append(".").append(tableName);
				connection.execute(sb.toString());
			} catch (HgException e) {
				ErrorDialog.show(e);
			}
		}
	}

	private void initCopyDialog() {
		// Built once; on failure it stays null, so the next copy tries again.
		if (copyDialog == null) {
			try {
				copyDialog = new SaveAsDialog(connection);
				copyDialog.setKind("TABLE");
				copyDialog.setTitle("复制表");
			} catch (HgException e) {
				copyDialog = null;
				ErrorDialog.show(e);
			}
		}
	}

	public void setValue(Row r, Field f, Object newVal) throws HgException {
		// COMMENT becomes comment on table with the value passed through SqlText.quote, and
		// nothing else runs.
		if (f.name.equals("COMMENT")) {
			StringBuffer sb = new StringBuffer("comment on table ");
			sb.append(r.get("SCHEMA_NAME")).append(".")
			.append(r.get("TABLE_NAME"))
			.append(" is ").append(SqlText.quote(newVal.toString()));
			connection.execute(sb.toString());
			return;
		}
		StringBuffer sb = new StringBuffer("alter table ");
		sb.append(r.get("SCHEMA_NAME")).append(".")
		.append(r.get("TABLE_NAME")).append(" set ");

		// The url option is accepted for the file-based kinds XML, TXT, EXCEL, BIN and HTML;
		// charset only for XML, TXT and HTML.
		if ((schema.schemaName.equals("XML") || schema.schemaName.equals("TXT")
					|| schema.schemaName.equals("EXCEL") || schema.schemaName.equals("BIN")
					|| schema.schemaName.equals("HTML"))
				&& f.name.equals("TABLE_URL")) {
			sb.append(" url ").append(SqlText.quote((String)newVal));
		}

		if ((schema.schemaName.equals("XML") || schema.schemaName.equals("TXT") || schema.schemaName.equals("HTML"))
				&& f.name.equals("TABLE_CHARSET")) {
			sb.append(" charset ").append(SqlText.quote((String)newVal));
		}

		// Kind-specific options follow; e.g. kind XML, column ROW_ELEMENT, value row and table S.T
		// give alter table S.T set  rowel followed by row quoted by SqlText.quote.
		if (schema.schemaName.equals("XML")) {
			if (f.name.equals("TABLE_ELEMENT")) {
				sb.append(" tableel ").append(SqlText.quote((String)newVal));
			} else if (f.name.equals("ROW_ELEMENT")) {
				sb.append(" rowel ").append(SqlText.quote((String)newVal));
			} else if (f.name.equals("ROW_XPATH")) {
				sb.append(" row_xpath ").append(SqlText.quote((String)newVal));
			}
		} else if (schema.schemaName.equals("TXT")) {
			if (f.name.equals("ROW_SEP")) {
				// Row and field separators go inside single quotes as typed, without
				// SqlText.quote.
				sb.append(" rowsep '").append(newVal).append("'");
			} else if (f.name.equals("FIELD_SEP")) {
				sb.append(" fieldsep '").append(newVal).append("'");
			}
		} else if (schema.schemaName.equals("EXCEL")) {
			if (f.name.equals("SHEET_INDEX")) {
				sb.append(" sheet_index ").append(SqlText.quote((String)newVal));
			} else if (f.name.equals("BEGIN_ROW")) {
				sb.append(" begin_row ").append(SqlText.quote((String)newVal));
			} else if (f.name.equals("BEGIN_COLUMN")) {
				sb.append(" begin_column ").append(SqlText.quote((String)newVal));
			}
		} else if (schema.schemaName.equals("JDBC")) {
			if (f.name.equals("DB_TABLE")) {
				sb.append(" dbtable ").append(SqlText.quote((String)newVal));
			}
		} else if (schema.schemaName.equals("HTML")) {
			if (f.name.equals("CHILD_URL")) {
				sb.append(" child_url ").append(SqlText.quote((String)newVal));
			} else if (f.name.equals("ROW_XPATH")) {
				sb.append(" row_xpath ").append(SqlText.quote((String)newVal));
			}
		}
		connection.execute(sb.toString());
	}

	protected void afterLayout() {
		// 设置显示的列
		RowSetTableModel model = (RowSetTableModel)table.getModel();
		
		model.columnIndexes = new int[] {0, 1};
		// 设置编辑器
		// 文件名
		if (schema.schemaName.equals("XML") || schema.schemaName.equals("TXT")
				|| schema.schemaName.equals("EXCEL") || schema.schemaName.equals("BIN")
				|| schema.schemaName.equals("HTML")) {
			// A file picker rooted at the real path of schema.description edits column 2, for the
			// same kinds that accept the url option.
			FileSelector fileSel = new FileSelector(SysMgr.getRealPath(schema.description));
			DefaultCellEditor ed = new DefaultCellEditor(fileSel);
			table.getColumnModel().getColumn(2).setCellEditor(ed);
		}
		
		// 字符集编辑器
		if (schema.schemaName.equals("XML") || schema.schemaName.equals("TXT")
				|| schema.schemaName.equals("HTML")) {
			// Column 3 gets a charset combo for the kinds that accept the charset option.
			CharsetComboBox charsetCombo = new CharsetComboBox();
			
			DefaultCellEditor ed = new DefaultCellEditor(charsetCombo);
			table.getColumnModel().getColumn(3).setCellEditor(ed);
		}
		// txt特殊
		if (schema.schemaName.equals("TXT")) {
			//4行分隔符
			EditableComboBox rowSepCombo = TextImportDialog.rowSeparatorCombo();
			// Separator choices reuse the combos built by TextImportDialog.
			DefaultCellEditor ed = new DefaultCellEditor(rowSepCombo);
			table.getColumnModel().getColumn(4).setCellEditor(ed);
			//5列分隔符
			EditableComboBox fieldSepCombo = TextImportDialog.fieldSeparatorCombo();
			ed = new DefaultCellEditor(fieldSepCombo);
			table.getColumnModel().getColumn(5).setCellEditor(ed);
		}
	}
}
