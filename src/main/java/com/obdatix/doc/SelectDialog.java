/*
 * Modal dialog that lists the given strings in a one-column read-only table, where a double-click
 * calls confirm. Each string is wrapped in a map under the key "STR" so MapTableModel shows it
 * under columnTitle, and both getters read it back through the same key by row index. Callers read
 * the selection after the dialog closes.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.MapTableModel;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SelectDialog extends BaseDialog {
	private String[] choices;
	private String columnTitle;
	public JTable table;
	public SelectDialog(String[] items,String columnTitle) {
		this.choices=items;
		this.columnTitle=columnTitle;
		JPanel top = this.createTablePanel();
		top.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(top, BorderLayout.CENTER);
		getContentPane().add(this.createButtonPanel(), BorderLayout.SOUTH);
		this.setSize(300, 400);
		this.centerOnScreen();
		this.setTitle("请选择");
		this.setModal(true);
	}
	protected JPanel createTablePanel() {
		ArrayList list=new ArrayList();
		// items must not be null; each one becomes one row in the original order.
		for(int i=0;i<this.choices.length;i++){
			HashMap map=new HashMap();
			map.put("STR", this.choices[i]);
			list.add(map);
		}
		// The single key "STR" is shown under the caller's columnTitle; the same key is used by
		// both getters.
		MapTableModel model = new MapTableModel(new String[]{"STR"}, new String[]{this.columnTitle},null,list);
		model.editable = false;
		this.table = new JTable(model);
		this.table.setRowHeight(20);
		this.table.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					SelectDialog.this.confirm();
				}
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}

		});
		JScrollPane tableScroll = new JScrollPane(this.table);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(tableScroll, BorderLayout.CENTER);
		return panel;
	}
	public String getSelectedItem(){
		MapTableModel model=(MapTableModel)this.table.getModel();
		// Needs a selected row, since JTable returns -1 when none is selected; the selected view
		// index is used directly as the model row.
		return (String)((HashMap)model.rows.get(this.table.getSelectedRow())).get("STR");
	}
	public String[] getSelectedItems(){
		MapTableModel model=(MapTableModel)this.table.getModel();
		// Returns the selected strings in the order JTable reports them, an empty array when
		// nothing is selected.
		int[] rows=this.table.getSelectedRows();
		if(rows!=null){
			String[] items=new String[rows.length];
			for(int i=0;i<items.length;i++){
				items[i]=(String)((HashMap)model.rows.get(rows[i])).get("STR");
			}
			return items;
		}else{
			return new String[]{};
		}
	}
}
