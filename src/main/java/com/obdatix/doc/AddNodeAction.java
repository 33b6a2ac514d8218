/*
 * Creates a folder under the selected tree node's file browser, then reloads that node so the tree
 * and right panel show it.
 */
package com.obdatix.doc;

import com.hg.doc.explorer.FileBrowser;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AddNodeAction extends com.hg.swing.ToolAction {
	final DocClient client;

	AddNodeAction(DocClient client, String name, ImageIcon icon) {
		super(name, icon);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		FileBrowser node = (FileBrowser) client.getSelectedNode().getUserObject();
		node.createFolder();
		client.reloadSelected();
	}
}
