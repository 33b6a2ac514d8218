package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class OkAction extends ActionBase {
	final ImageChooserDialog dialog;
	
	OkAction(ImageChooserDialog dialog,Object container) {
		super(container);
		this.dialog=dialog;
	}
  	
  	public void actionPerformed(ActionEvent e) {
  		// Same path as a double-click; validation failures keep the dialog open.
  		dialog.confirm();
  	}
}
