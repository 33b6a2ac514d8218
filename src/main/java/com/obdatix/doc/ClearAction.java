/*
 * Clear button handler: it sets the dialog result to an empty string, then closes the dialog by
 * cancelling.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class ClearAction extends ActionBase {
	final ImageChooserDialog dialog;
	
	ClearAction(ImageChooserDialog dialog,Object container) {
		super(container);
		this.dialog=dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.result="";
		dialog.cancel();
	}
}
