/*
 * Deletes the selected node's folder after a yes/no confirmation, and refuses the root, which is
 * recognised by an empty path, with an error message.
 */
package com.obdatix.doc;

import com.hg.doc.explorer.FileBrowser;
import com.hg.swing.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

final class DeleteNodeAction extends com.hg.swing.ToolAction {
	final DocClient client;

	DeleteNodeAction(DocClient client, String name, ImageIcon icon) {
		super(name, icon);
		this.client = client;
	}

	public void actionPerformed(ActionEvent event) {
		String path = ((FileBrowser) client.getSelectedNode().getUserObject()).path;
		if (path.length() > 0) {
			int ret = JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除",
					JOptionPane.YES_NO_OPTION);

			// Closing the dialog returns neither answer, so only an explicit yes deletes.
			if (ret == JOptionPane.YES_OPTION) {
				((FileBrowser) client.getSelectedNode().getUserObject()).deleteFolder();
			}
		} else {
			ErrorDialog.showMessage(client, "根目录不允许删除!");
		}
	}
}
