/*
 * Lists the scheduled tasks of the current connection and manages them from a table view.
 * queryRows reads sys.v_task, deleteRow drops a task through remove_task, and onNew opens a
 * reusable dialog for a new task. Two toolbar actions work on each selected row: one shows that
 * task's entries from sys.task_log and the other deletes them, both limited by conn_id=connid().
 */
package com.hg.mgr;

import com.talvezo.util.HgException;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * 任务管理
 */
public class TaskPanel extends ObjectNode{
	public TaskPanel(VDBMgr frame, DbConnection conn) {
		super(frame, conn, "任务", true);
	}

	public RowSet queryRows() throws HgException {
		// Any condition from buildWhereClause is inserted before the ordering, so the rows come
		// back sorted by task id.
		StringBuffer sb = new StringBuffer("select task_id, func_exp, start_time, period from sys.v_task");
		sb.append(buildWhereClause());
		sb.append(" order by task_id");
		RowSet rs = connection.query(sb.toString());
		return rs;
	}
	
	protected String getFilter(){
		return "conn_id = connid()";
	}

	@Override
	public void deleteRow(Row row) throws HgException  {
		// Passes the task id as an unquoted argument, e.g. remove_task(5) for id 5.
		StringBuffer sb = new StringBuffer("remove_task(");
		sb.append(row.getString("TASK_ID")).append(")");
		connection.execute(sb.toString());
	}

	@Override
	public void setValue(Row row, Field f, Object value) throws HgException {

	}
	
	/**
	 * Created on first use by ensureLogView and reused afterwards, so every New click shares one
	 * dialog.
	 */
	private ScheduleTaskDialog logView;
	private void ensureLogView(){
		if (logView == null)
			logView = new ScheduleTaskDialog(connection, "");
	}
	
	protected void onNew(){
		ensureLogView();
		logView.openNew();
	}

	@Override
	public HashMap getDefaultValues() {
		HashMap map = new HashMap();
		map.put("TASK_ID", "任务ID");
		map.put("FUNC_EXP", "过程表达式");
		map.put("START_TIME", "开始时间");
		map.put("PERIOD", "周期");
		return map;
	}
	
	protected String getPrefix(){
		return "sys.v_task";
	}

	@Override
	public ArrayList getColumnNames() throws HgException {
		// Builds the column list from the catalog entry for SYS.V_TASK and leaves out CONN_ID.
		StringBuffer sb = new StringBuffer();
		sb.append("select column_name, data_type from sys.v_view_column where")
			.append(" schema_name='").append("SYS").append("'")
			.append(" and view_name = 'V_TASK' and column_name != 'CONN_ID'");

		RowSet rs = connection.query(sb.toString());
		ArrayList list = new ArrayList();
		for(int i =0; i< rs.size(); i++){
			Row row = rs.get(i);
			list.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
		}
		return list;
	}

	
	protected ArrayList getToolActions(){
		ArrayList list = new ArrayList();
		list.add(new ToolAction("查看日志", Resource.getIcon("log"), this){
			public void actionPerformed(ActionEvent e){
				// Selected indices are used as positions in the model's RowSet. One log window
				// opens per selected row, and a failure on one row is reported while the rest
				// still run.
				int[] indices = table.getSelectedRows();
				
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				for(int i=0; i< indices.length; i++){
					try {
						Row row = rs.get(indices[i]);
						showLog(row, true);												
					} catch (HgException e1) {
						ErrorDialog.show(e1);
					}
				}
							
			}
		});
		list.add(new ToolAction("清除日志", Resource.getIcon("clear"), this){
			public void actionPerformed(ActionEvent e){
				int[] indices = table.getSelectedRows();
				
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				for(int i=0; i< indices.length; i++){
					try {
						Row row = rs.get(indices[i]);
						clearLog(row, true);												
					} catch (HgException e1) {
						ErrorDialog.show(e1);
					}
				}
				// This message appears even if some rows failed or none were selected.
				JOptionPane.showMessageDialog(null, "清除完成");
			}
		});
		return list;
	}
	
	protected void clearLog(Row row, boolean ask) throws HgException{
		StringBuffer sb = new StringBuffer("delete from sys.task_log where conn_id=connid()");
		// Here the task id is quoted as a string literal, unlike in deleteRow.
		sb.append(" and task_id='").append(row.getString("TASK_ID")).append("'");
		connection.execute(sb.toString());
		
	}
	protected void showLog(Row row, boolean ask) throws HgException{		
		StringBuffer sb = new StringBuffer();
		// Columns are aliased with Chinese labels for time, success and result before the rows go
		// to RecordSetDialog.
		sb.append("select datetime 时间, success 成功, result 结果 from sys.task_log")
			.append(" where conn_id=connid() and task_id='").append(row.getString("TASK_ID")).append("'");
		
		
		RowSet rs = connection.query(sb.toString());
		RecordSetDialog.showRecordSet(rs);
		
	}
}
