/*
 * OK button action shared by two dialogs: each constructor fills exactly one of the two dialog
 * fields, and actionPerformed forwards to confirm on whichever one is set.
 */
package com.obdatix.doc;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class OkAction extends ToolAction {
	final ImageChooserDialog dialog;
	final TableEditorDialog tableDialog;
	
	OkAction(ImageChooserDialog dialog,Object container) {
		super(null, null, container);
		this.dialog=dialog;
		this.tableDialog = null;
	}

	OkAction(TableEditorDialog d, String name, ImageIcon icon, Object o) {
		super(name, icon, o);
		this.dialog = null;
		this.tableDialog = d;
	}
  	
  	public void actionPerformed(ActionEvent e) {
  		// tableDialog is tested first; the image dialog constructor leaves it null.
  		if (tableDialog != null) {
  			tableDialog.confirm();
  			return;
  		}
  		dialog.confirm();
  	}
}
