/*
 * After a yes/no confirmation, passes each selected row of the source node's table to deleteRow,
 * then shows a completion message and refreshes the owner node.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;

final class DeleteButtonAction extends ActionBase{
	final ObjectNode owner;
	DeleteButtonAction(ObjectNode owner, Object source){
		super(source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		ObjectNode obj = (ObjectNode)source;
		JTable table = obj.table;
		if(table.getSelectedRows().length > 0){
			// showConfirmDialog returns 0 for YES_OPTION; answering No or closing the dialog
			// leaves everything untouched.
			if(JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除",
											 JOptionPane.YES_NO_OPTION) == 0){
				int[] selectedRows = table.getSelectedRows();
				RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
				for(int i = 0; i < selectedRows.length; ++i){
					// A row that fails shows its error and the loop continues, so the completion
					// message and refresh still run.
					try{
						obj.deleteRow(rs.get(selectedRows[i]));
					} catch (HgException e){
						ErrorDialog.show(e);
					}
				}
				JOptionPane.showMessageDialog(null, "删除完毕");
				owner.refresh();
			}
		}
	}

}
