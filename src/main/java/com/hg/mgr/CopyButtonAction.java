/*
 * Applies each selected row of the source node's table through applyRow, then shows a completion
 * message and refreshes the owner node.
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

final class CopyButtonAction extends ActionBase{
	final ObjectNode owner;
	CopyButtonAction(ObjectNode owner, Object source){
		super(source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		ObjectNode obj = (ObjectNode)source;
		JTable table = obj.table;
		if(table.getSelectedRows().length > 0){
			int[] selectedRows = table.getSelectedRows();
			RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
			for(int i = 0; i < selectedRows.length; ++i){
				// A failing row shows an error dialog and the loop moves on to the next row, so
				// the completion message and refresh run even after errors.
				try{
					obj.applyRow(rs.get(selectedRows[i]));
				} catch (HgException e){
					ErrorDialog.show(e);
				}
			}
			JOptionPane.showMessageDialog(null, "复制完毕");
			owner.refresh();
		}
	}
}
