package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Reloads the selected node. Bound to F5 and the tree toolbar.
 */
final class RefreshAction extends com.hg.swing.ToolAction {
	final DocClient client;

	RefreshAction(DocClient client, String name, ImageIcon icon) {
		super(name, icon);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		client.reloadSelected();
	}
}
