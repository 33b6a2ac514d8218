/*
 * Launches the designer through DocEditor.launch and stores the returned instance on the client,
 * replacing any earlier one.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class OpenDesignerAction extends com.hg.swing.ToolAction {
	final DocClient client;

	OpenDesignerAction(DocClient client, String name, ImageIcon icon, Object client1) {
		super(name, icon, client1);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		client.designer = DocEditor.launch();
	}
}
