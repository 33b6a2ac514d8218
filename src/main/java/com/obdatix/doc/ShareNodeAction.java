package com.obdatix.doc;

import com.hg.doc.explorer.FileBrowser;
import com.hg.swing.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Tree toolbar action that shares the selected folder with other users (or stops sharing it) on
 * the server, then shows its flag in the tree.
 */
final class ShareNodeAction extends com.hg.swing.ToolAction {
	final DocClient client;
	final boolean shared;

	ShareNodeAction(DocClient client, String name, ImageIcon icon, boolean shared) {
		super(name, icon);
		this.client = client;
		this.shared = shared;
	}

	public void actionPerformed(ActionEvent event) {
		FileBrowser node = (FileBrowser) client.getSelectedNode().getUserObject();
		// An empty path marks the root, which is not shared as a folder of its own.
		if (node.path.length() > 0) {
			node.setShared2(shared);
			client.setNodeFlag(shared);
		} else {
			ErrorDialog.showMessage(client, "根目录不允许共享!");
		}
	}
}
