package com.hg.doc.explorer;

import com.hg.swing.ErrorDialog;
import com.obdatix.doc.DocClient;
import com.talvezo.util.HgException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 文件系统的树模型
 * 
 */
public class FileTreeModel extends DefaultTreeModel {
	public FileTreeModel(DocClient client, String[] runnableExt) {
		// The blank root holds a single root folder node with an empty path.
		super(new DefaultMutableTreeNode(""));
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) this
				.getRoot();
		DocTreeNode node = new DocTreeNode(new FileBrowser(client, "", runnableExt,
				false));
		root.add(node);
		// A load failure is shown to the user, leaving the root folder without children.
		try {
			node.reloadChildren();
		} catch (HgException ex) {
			ErrorDialog.show(ex);
		}
	}
}
