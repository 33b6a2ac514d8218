/*
 * Wraps an ObjectNode as a Swing tree node whose children are loaded on demand. A node that is not
 * a leaf starts with one empty placeholder child, so the tree shows an expand handle. ensureLoaded
 * calls reloadChildren a single time. reloadChildren replaces all children with the nodes that
 * getChildNodes returns and also passes the ObjectNode's new panel to the manager as the current
 * view. Popup menus and toolbars combine the ObjectNode's own actions with getExtraActions.
 */
package com.hg.mgr;

import com.talvezo.util.HgException;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class ExplorerNode extends DefaultMutableTreeNode {
	/**
	 * Set only by ensureLoaded. Calling reloadChildren directly leaves it unchanged.
	 */
	private boolean loaded = false;

	public ExplorerNode(ObjectNode userObject) {
		super(userObject);

		// placeholder child so the tree shows an expand handle before loading
		if (!userObject.isLeaf()) {
			this.add(new DefaultMutableTreeNode());
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void ensureLoaded() throws HgException {
		if (!loaded) {
			// When reloadChildren throws, loaded stays false, so the next ensureLoaded call tries
			// again.
			reloadChildren();
			loaded = true;
		}
	}

	public void reloadChildren() throws HgException {
		ObjectNode node = ((ObjectNode) getUserObject());
		// Clears the placeholder, or the children of an earlier load, before the fresh list is
		// added.
		removeAllChildren();
		ArrayList children = node.getChildNodes();
		for (int i = 0; i < children.size(); i++) {
			add((MutableTreeNode) children.get(i));

		}

		((ObjectNode) getUserObject()).manager.setViewComp(node
				.createPanel());
	}

	public JComponent getView() throws HgException {
		return ((ObjectNode) getUserObject()).getComponent();
	}

	public JPopupMenu getPopupMenu() throws HgException {
		JPopupMenu popupMenu = ((ObjectNode) getUserObject())
				.createPopupMenu();
		ArrayList actions = getExtraActions();
		for (int i = 0; i < actions.size(); i++) {
			popupMenu.add((Action) actions.get(i));
		}

		return popupMenu;
	}

	public JToolBar getToolBar() throws HgException {
		JToolBar toolBar = ((ObjectNode) getUserObject())
				.createToolBar();
		ArrayList actions = getExtraActions();
		for (int i = 0; i < actions.size(); i++) {
			toolBar.add((Action) actions.get(i));
		}

		return toolBar;
	}

	/**
	 * Returns a new empty list, so menus and toolbars get only the ObjectNode's own actions.
	 */
	public ArrayList getExtraActions() {
		ArrayList actions = new ArrayList();

		return actions;
	}
}
