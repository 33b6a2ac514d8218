package com.hg.doc.outline;

import com.talvezo.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of the outline whose children come from its BaseItem (user object) on demand:
 * loadChildren() fills them once, prepare() drops them so the next loadChildren() reads them again.
 */
public class OutlineNode extends DefaultMutableTreeNode {
	private boolean loaded = false;

	public OutlineNode(BaseItem item) {
		super(item);
	}

	public boolean isLeaf() {
		return ((BaseItem) getUserObject()).isLeaf();
	}

	/** Adds the item's children unless they are loaded already. */
	public void loadChildren() throws HgException {
		if (loaded) {
			return;
		}
		ArrayList list = ((BaseItem) getUserObject()).children();
		for (int i = 0; i < list.size(); i++) {
			add((OutlineNode) list.get(i));
		}
		loaded = true;
	}

	/** Forgets the children so that they are read again. */
	public void prepare() throws HgException {
		removeAllChildren();
		loaded = false;
	}
}
