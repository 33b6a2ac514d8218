/*
 * Base tree node that shows an object list as a table under a toolbar and supplies default no-op
 * hooks for subclasses to override. createPanel adds New, Copy, Delete and Query buttons according
 * to the flags, appends getToolActions, fills the table from queryRows and records table and
 * statusLabel, which refresh, showQueryDialog and the button actions then use. The query dialog
 * produces whereClause, which buildWhereClause joins with getFilter into one where clause.
 * getComponent caches the panel unless useToolBar is set.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ManagerNode;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

public class ObjectNode implements ManagerNode{
	public String title, name = "";
	protected DbConnection connection;
	/**
	 * Copied into the table model by createPanel.
	 */
	protected boolean filterable = true;
	protected boolean deleteEnabled = true;
	protected boolean addEnabled = true;
	/**
	 * Flags read by createPanel to decide which buttons to add; only Copy is off by default, and
	 * addEnabled also gates the New menu action.
	 */
	protected boolean copyEnabled = false;
	protected boolean queryEnabled = true;
	//Use To Query Object
	protected String whereClause = "";
	public VDBMgr manager;
	protected boolean leaf = false;
	/**
	 * Set by createPanel; refresh and showQueryDialog need createPanel to have run first.
	 */
	public JTable table;
	//为true时每次重新创建显示组件，不缓存
	protected boolean useToolBar = false;
	//缓存的显示组件
	protected JComponent component;
	//根据过滤条件和查询条件，生成where子句
	protected String buildWhereClause(){
		// Empty parts are skipped: filter A=1 with whereClause B=2 gives " where A=1 and B=2",
		// only A=1 gives " where A=1", and both empty give an empty string.
		String filterCondition = getFilter();
		StringBuffer sb1 = new StringBuffer();
		if (filterCondition.length() > 0 && whereClause.length() > 0){
			sb1.append(" where ").append(filterCondition).append(" and ").
						append(whereClause);
		}else if(filterCondition.length() > 0){
			sb1.append(" where ").append(filterCondition);
		}else if(whereClause.length() > 0){
			sb1.append(" where ").append(whereClause);
		}
		return sb1.toString();

	}
	protected StatusLabel statusLabel;
	public ObjectNode(VDBMgr manager, DbConnection connection, String name){
		this(manager, connection, name, false);
	}
	public ObjectNode(VDBMgr manager, DbConnection connection, String name,
				   boolean leaf){
		this.manager = manager;
		this.connection = connection;
		this.name = name;
		this.leaf = leaf;
	}
	public String toString(){
		return name; // 树编辑窗口显示的节点名称
	}
	public ArrayList getChildNodes() throws HgException{
		return new ArrayList();
	}
	public boolean isLeaf(){
		return leaf;
	}
	public RowSet queryRows() throws HgException{
		return new RowSet();
	}
	/*
	 * 用于在树编辑窗口显示组件
	 * @return JComponent
	 * @throws HgException
	 */
	public JComponent getComponent() throws HgException{
		if (useToolBar){//不缓存组件
			return createPanel();
		}
		if (component == null){
			component = createPanel();//只创建一次
		}
		return component;
	}
	public JComponent createPanel() throws HgException{
		JPanel panel = new JPanel(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		panel.add(toolBar, BorderLayout.NORTH);
		// Each button's action gets this node as both owner and source, so the handler acts on
		// this node's table.
		if (addEnabled){
			JButton newButton = new JButton(Resource.getIcon("new"));
			newButton.setToolTipText("新建");
			newButton.addActionListener(new NewButtonAction(this, this));
			toolBar.add(newButton);
		}
		if (copyEnabled){
			JButton copyButton = new JButton(Resource.getIcon("copy"));
			copyButton.setToolTipText("复制");
			copyButton.addActionListener(new CopyButtonAction(this, this));
			toolBar.add(copyButton);
		}
		if (deleteEnabled){
			JButton deleteButton = new JButton(Resource.getIcon("delete"));
			deleteButton.setToolTipText("删除");
			deleteButton.addActionListener(new DeleteButtonAction(this, this));
			toolBar.add(deleteButton);
		}
		if (queryEnabled){
			JButton queryButton = new JButton(Resource.getIcon("query"));
			queryButton.setToolTipText("查询");
			queryButton.addActionListener(new QueryButtonAction(this, this));
			toolBar.add(queryButton);
		}
		ArrayList toolActions = getToolActions();
		for (int i = 0; i < toolActions.size(); i++) {
			toolBar.add((Action)toolActions.get(i));
		}
		// Rows are queried once here; the status line shows their count, e.g. 5 rows give 查询到5条.
		RowSet rows = queryRows();
		RowSetTableModel tableModel = new RowSetTableModel(rows);
		tableModel.node = this;
		tableModel.filterable = filterable;
		// The default getColumnWidths returns null, which goes into the model's columnIndexes.
		tableModel.columnIndexes = getColumnWidths();
		tableModel.defaultValues = getDefaultValues();
		table = new JTable(tableModel);
		table.setRowHeight(20);
		// AUTO_RESIZE_OFF keeps columns at their own widths, and the scroll pane provides
		// horizontal scrolling.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scrollPane = new JScrollPane(table);
		panel.add(scrollPane, BorderLayout.CENTER);
		statusLabel = new StatusLabel("查询到" + rows.size() + "条");
		panel.add(statusLabel, BorderLayout.SOUTH);
		afterLayout();
		// afterLayout may choose the columns shown (columnIndexes): the table then makes its columns again
		if (table.getColumnCount() != tableModel.getColumnCount()) {
			tableModel.fireTableStructureChanged();
		}
		// Stored even when useToolBar is set, though getComponent then ignores it.
		component = panel;
		return panel;
	}
	protected void afterLayout(){
	}
	protected void applyRow(Row rowToClone) throws HgException{
		//由子类实现；
	}
	//刷新整个窗口
	public void refresh(){
		try{
			// If queryRows throws, the old rows and count stay and only the error is shown;
			// updateUI below runs either way to repaint the table.
			RowSet rs = queryRows();
			((RowSetTableModel) table.getModel()).rowSet = rs;
			statusLabel.setText("查询到" + rs.size() + "条");
			manager.refreshNode();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
		table.updateUI();
	}
	//默认值
	public HashMap getDefaultValues(){
		return new HashMap();
	}
	public int[] getColumnWidths(){
		return null;
	}
	public JPopupMenu createPopupMenu(){
		JPopupMenu popupMenu = new JPopupMenu();
		ArrayList actions = getMenuActions();
		for (int i = 0; i < actions.size(); i++) {
			popupMenu.add((Action)actions.get(i));
		}
		return popupMenu;
	}
	public JToolBar createToolBar(){
		JToolBar tooBar = new JToolBar();
		tooBar.setRollover(true);
		ArrayList actions = getMenuActions();
		for (int i = 0; i < actions.size(); i++) {
			tooBar.add((Action)actions.get(i));
		}
		return tooBar;
	}
	public ArrayList getMenuActions(){
		ArrayList actions = new ArrayList();
		if(addEnabled){
			actions.add(new NewMenuAction(this, "新建", Resource.getIcon("new"), this));
		}
		return actions;
	}
	protected ArrayList getToolActions(){
		return new ArrayList();
	}
	protected void onNew() throws HgException{
		//由子类实现；
	}
	protected void deleteRow(Row row) throws HgException{
		//由子类实现；
	}
	//由子类实现；
	public void setValue(Row row, Field field, Object newValue) throws HgException{
	}
	//在当前窗口显示查询条件的对话框
	protected void showQueryDialog() throws HgException{
		// The dialog is built on first use only, so prefix, filter, column names and defaults are
		// read once and later changes to them are not seen.
		initQueryDialog();
		queryDialog.setVisible(true);
		if(queryDialog.accepted){
			// whereClause is replaced only when the dialog is accepted; cancelling keeps the
			// previous rows.
			whereClause = queryDialog.buildCondition();
			((RowSetTableModel)table.getModel()).rowSet = queryRows();
			statusLabel.setText("查询到" + ((RowSetTableModel)table.getModel()).
							rowSet.size() + "条");
			table.updateUI();
		}
	}
	protected QueryDialog queryDialog;
	private void initQueryDialog() throws HgException{
		if (queryDialog == null){
 			queryDialog = new QueryDialog(connection, getPrefix(),
												getFilter(), getColumnNames(),
												getDefaultValues());
		}
	}
	protected String getPrefix(){
		return "";
	}
	/**
	 * Default empty filter; a subclass condition is put first in buildWhereClause and is also
	 * passed to the query dialog.
	 */
	protected String getFilter(){
		return "";
	}
	//返回该节点的列名
	public ArrayList getColumnNames() throws HgException{
		return new ArrayList();
	}
}
