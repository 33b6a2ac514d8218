/*
 * Menu and toolbar action that opens the client's About dialog through showAbout on the client it
 * was built with.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AboutAction extends com.hg.swing.ToolAction {
	final DocClient client;

	AboutAction(DocClient client, String name, ImageIcon icon, Object client1) {
		super(name, icon, client1);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		client.showAbout();
	}
}
