/*
 * Sends the File menu's quit item to the client's quit, which saves settings and then exits or
 * hides.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class QuitAction extends com.hg.swing.ToolAction {
	final DocClient client;

	QuitAction(DocClient client, String name, ImageIcon icon, Object client1) {
		super(name, icon, client1);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		client.quit();
	}
}
