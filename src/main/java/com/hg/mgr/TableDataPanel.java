/*
 * Shows and edits the data of one source, named by sourceName, in two tabs: rows from the base
 * panel, and the source's fields read through dir_fields. Edits to single rows become SQL, and
 * deleteRow and setValue locate the row through a where clause that RowFilterUtil builds from it.
 * The toolbar adds a filtered delete, a filtered batch edit through a RecordDialog, and a view of
 * the source's $ table. The field list is cached in fields, but ensureFields reloads it on every
 * call. The two RecordDialog editors are made once and reused.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;
import com.talvezo.util.RowFilterUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * 表数据面板
 */
public class TableDataPanel extends ObjectNode {
	/**
	 * Table of the fields tab, holding field info rather than row data; it is set in
	 * createFieldsPanel.
	 */
	protected JTable dataTable;
	private String sourceName;
	/**
	 * Row count under the fields tab, also updated by refreshFieldInfo.
	 */
	StatusLabel countLabel;
	private RecordDialog rowEditor;
	/**
	 * Field objects for the source, replaced by each ensureFields call.
	 */
	private ArrayList fields;
	private RecordDialog insertEditor;
	
	
	/**
	 * Constructor
	 */
	public TableDataPanel(VDBMgr manager, String text, String sourceName, DbConnection conn){
		super(manager, conn, text, true);
		this.sourceName = sourceName;
		this.copyEnabled = true;
	}
	
	
	private JPanel createFieldsPanel() throws HgException {
		JPanel panel = new JPanel(new BorderLayout());
		RowSet rows = queryFieldInfo();
		RowSetTableModel model = new RowSetTableModel(rows);
		
		// The column_name and data_type aliases in queryFieldInfo match columns of
		// SYS.V_VIEW_COLUMN, so this map of that view's column comments is keyed by the same
		// names.
		RowSet comments = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_VIEW_COLUMN'");
		HashMap map = new HashMap();
		for(int i=0;i<comments.size();i++){
			Row row = comments.get(i);
			map.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
		}
		model.comments = map;
		
		model.editable = false;
		dataTable = new JTable(model);
		// Columns keep their widths, and the scroll pane scrolls sideways instead of squeezing
		// them.
		dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		dataTable.setRowHeight(20);
		JScrollPane scroller = new JScrollPane(dataTable);
		panel.add(scroller, BorderLayout.CENTER);
		
		countLabel = new StatusLabel("查询到" + rows.size() + "条");
		panel.add(countLabel, BorderLayout.SOUTH);
		return panel;
	}
	
	protected ArrayList getToolActions(){
		ArrayList arr = new ArrayList();
		arr.add(new ToolAction("批量删除", Resource.getIcon("batdel"), TableDataPanel.this){
			public void actionPerformed(ActionEvent e) {
				try{
					if(JOptionPane.showConfirmDialog(null, "确实要删除吗?", "批量删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
						StringBuffer buffer = new StringBuffer("delete from ");
						// buildWhereClause's text follows the source name with no separator added
						// here. refresh runs whether or not the user confirmed.
						buffer.append(getPrefix()).append(buildWhereClause());
						connection.execute(buffer.toString());
					}
					refresh();
				}catch(HgException err){
					ErrorDialog.show(err);
				}
				
			}
		});
		arr.add(new ToolAction("批量修改", Resource.getIcon("batedit"), this){
			public void actionPerformed(ActionEvent e){
				try{
					batchEdit();
					refresh();
				}catch(HgException err){
					ErrorDialog.show(err);
				}
			}
		});
		arr.add(new ToolAction("查看原始数据", Resource.getIcon("primary"), this){
			public void actionPerformed(ActionEvent e) {
				try{
					// Reads the table whose name is the source name plus $, so S.T gives "select *
					// from S.T$".
					String name = TableDataPanel.this.getPrefix() + "$";
					StringBuffer buffer = new StringBuffer("select * from ").append(name);
					RowSet rows = connection.query(buffer.toString());
					RecordSetDialog.showRecordSet(rows);
				}catch(HgException err){
					ErrorDialog.show(err);
				}
			}
		});
		return arr;
	}
	
	private void ensureRowEditor() throws HgException {
		if(rowEditor == null){
			ensureFields();
			rowEditor = new RecordDialog("", getPrefix(), fields, connection, true);
		}
	}
	
	/**
	 * 批量修改
	 */
	protected void batchEdit() throws HgException{
		ensureRowEditor();
		// Set on each call so the batch edit uses the current filter, not the one in force when
		// the editor was made.
		rowEditor.whereClause = buildWhereClause();
		rowEditor.showBatchEdit();
	}
	
	@Override
	public JComponent createPanel() throws HgException{
		JTabbedPane tabpane = new JTabbedPane();
		JComponent pnlData = null;
		try {
			// A failure here shows the error and leaves an empty data tab. The fields tab is built
			// outside this try, so its query errors reach the caller.
			pnlData = super.createPanel();
			table.addMouseListener(new MouseListener(){
				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount() == 1){
						try{
							int  selectedRow =  table.getSelectedRow();
							int  selectedColumn =  table.getSelectedColumn();
						
							if(selectedRow < 0 || selectedColumn < 0) return;
							Object cell = table.getValueAt(selectedRow, selectedColumn);
							if(!(cell instanceof String)) return;
							String value = (String)cell;
							// open links in the default handler without going through a shell
							if(value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://") || value.toLowerCase().startsWith("ftp://")){
								Desktop.getDesktop().browse(new URI(value));
							}
						}catch(Exception error){
							ErrorDialog.show(null, error);
						}
					}
				}

				@Override
				public void mousePressed(MouseEvent arg0) {
				}

				@Override
				public void mouseReleased(MouseEvent arg0) {
				}

				@Override
				public void mouseEntered(MouseEvent arg0) {
				}

				@Override
				public void mouseExited(MouseEvent arg0) {
				}
				
			});
			
		} catch (Exception e) {
			ErrorDialog.show(null, e);
			pnlData = new JPanel();
		}
		tabpane.addTab("数据", Resource.getIcon("data"), pnlData);
		tabpane.addTab("字段", Resource.getIcon("column"), createFieldsPanel());
		// Stored in the inherited component field as well as returned.
		component = tabpane;
		return tabpane;
	}
	
	@Override
	public RowSet queryRows() throws HgException {
		StringBuffer buffer = new StringBuffer("select * from ");
		buffer.append(getPrefix());
		// For example, whereClause id>5 on source S.T gives "select * from S.T where id>5".
		if(whereClause.length() > 0){
			buffer.append(" where ").append(whereClause);
		}
		return connection.query(buffer.toString());
	}
	
	public void deleteRow(Row row) throws HgException{
		StringBuffer buffer = new StringBuffer("delete from ");
		buffer.append(getPrefix()).append(" where ");
		String filter = RowFilterUtil.toWhereClause(row, true);
		buffer.append(filter);

		connection.execute(buffer.toString());
	}
	
	public void setValue(Row row, Field field, Object value) throws HgException{
		// Every non-null value is sent as a quoted string, so 5 becomes '5' in "set COL = '5'".
		// The column is named by the field's short name.
		String name = field.getShortName();
		StringBuffer buffer = new StringBuffer("update ");
		buffer.append(getPrefix()).append(" set ");
		// Single quotes are doubled, e.g. O'Brien is written as 'O''Brien'. A null value is sent
		// as SQL null.
		buffer.append(name).append(" = ").append(value == null ? "null" : "'" + String.valueOf(value).replace("'", "''") + "'");
		buffer.append(" where ");
		String filter = RowFilterUtil.toWhereClause(row, true);
		buffer.append(filter);

		connection.execute(buffer.toString());
	}
	
	
	public void loadFields(boolean canLoad) throws HgException {
		
		// Requeries when nothing is cached or canLoad is true, and builds a new list from each
		// result row's NAME and DATATYPE.
		if(fields == null || canLoad) {
			this.fields = new ArrayList();
			StringBuffer buffer = new StringBuffer("select * from dir_fields('");
			buffer.append(sourceName).append("')");
			RowSet rows = connection.query(buffer.toString());
			for(int i=0;i<rows.size();i++){
				Row row = rows.get(i);
				fields.add(new Field(row.getString("NAME"), row.getInt("DATATYPE")));
			}
		}
	}
	
	public void ensureFields() throws HgException {
		// Passes true, so every call queries dir_fields again and replaces the list rather than
		// reusing the cache.
		loadFields(true);
	}
	
	protected void onNew() throws HgException{
		ensureInsertEditor();
		insertEditor.openNew();
	}
	
	private void ensureInsertEditor() throws HgException {
		if(insertEditor == null){
			ensureFields();
			// Made once with the fields loaded at that time; later onNew and applyRow calls reuse
			// it.
			insertEditor = new RecordDialog(null, getPrefix(), fields, connection);
		}
	}
	
	protected void applyRow(Row row) throws HgException {
		ensureInsertEditor();
		insertEditor.openWithRow(row);
	}
	
	@Override
	protected String getPrefix() {
		return sourceName;
	}
	
	
	public ArrayList getColumnNames() throws HgException { 
		ensureFields();
		return fields;
	}
	
	
	/**
	 * Requires createPanel to have run, since dataTable and countLabel are set in
	 * createFieldsPanel. updateUI runs even when the query fails.
	 */
	public void refreshFieldInfo(){
		try{
			RowSet rows = queryFieldInfo();
			((RowSetTableModel)dataTable.getModel()).rowSet = rows;
			countLabel.setText("查询到" + rows.size() + "条");			
		}catch(HgException e){
			ErrorDialog.show(null, e);
		}
		dataTable.updateUI();
	}


	/**
	 * 查询字段名称与类型
	 */
	private RowSet queryFieldInfo() throws HgException {
		StringBuffer buffer = new StringBuffer("select name column_name,type data_type,type_name data_type_name ");
		buffer.append("from dir_fields('").append(sourceName).append("')");
		return connection.query(buffer.toString());
	}
}
