/*
 * Renames the selected node's folder through its file browser, and refuses the root, recognised by
 * an empty path, with an error message.
 */
package com.obdatix.doc;

import com.hg.doc.explorer.FileBrowser;
import com.hg.swing.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RenameNodeAction extends com.hg.swing.ToolAction {
	final DocClient client;

	RenameNodeAction(DocClient client, String name, ImageIcon icon) {
		super(name, icon);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		// Read through getSelectedNode, so with no selection it acts on the root's first child.
		String path = ((FileBrowser) client.getSelectedNode().getUserObject()).path;
		if (path.length() > 0) {
			((FileBrowser) client.getSelectedNode().getUserObject()).renameFolder();
		} else {
			ErrorDialog.showMessage(client, "根目录不允许重命名!");
		}
	}
}
