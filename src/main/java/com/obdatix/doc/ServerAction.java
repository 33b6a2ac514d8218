/*
 * Server button handler: it sets the dialog result to "?" and cancels, so showDialog then fetches
 * the image through DocClient.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class ServerAction extends ActionBase {
	final ImageChooserDialog dialog;
	
	ServerAction(ImageChooserDialog dialog,Object container) {
		super(container);
		this.dialog=dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.result="?";
		dialog.cancel();
	}
}
