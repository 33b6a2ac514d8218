package com.hg.doc.explorer;

import com.talvezo.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A document item that is a node in a tree.
 * If the item is of type folder then it's able to load the identifiers of its children
 * only if these are really neccessary.
 * To be able to discover if the item is an "expandable multibranch node" a child node is
 * necessary.
 */

public class DocTreeNode extends DefaultMutableTreeNode {
    
    private boolean childrenLoaded = false;
    
    public DocTreeNode(DocItem info, boolean childrenLoaded) {
        super(info);
        // The blank placeholder child makes the node non-leaf, so JTree draws an expand handle
        // before the real children are fetched.
        if (!childrenLoaded)
            add(new DefaultMutableTreeNode());
        this.childrenLoaded = childrenLoaded;
    }
    
    public DocTreeNode(DocItem info) {
        this(info, false);
    }
    
    /**
     * Are all children of this node currently loaded?
     */
    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    /**
     * Ensures that all children of the item are loaded.
     */
    public void ensureChildrenLoaded() throws HgException {
        // The flag is set only after reloadChildren returns. A failed load throws, leaves the flag
        // false, and the next call retries.
        if (!childrenLoaded) {
            reloadChildren();
            childrenLoaded = true;
        }
    }
    
    /**
     * This method forces the item to delete all of its children and reload them.
     */
    public void reloadChildren() throws HgException {
        DocItem info = (DocItem) getUserObject();
        // Children are removed before loading. If loadChildren throws, the node is left with no
        // children at all, not even the placeholder.
        removeAllChildren();
        ArrayList children = info.loadChildren();
        for (int i = 0; i < children.size(); i++)
            add((MutableTreeNode) children.get(i)); 
        info.resetComponent();
    }
    
    public Component getComponent() throws HgException {
        return ((DocItem) getUserObject()).getComponent();
    }

    public JPopupMenu createPopupMenu() throws HgException {
        JPopupMenu menu = ((DocItem) getUserObject()).createPopupMenu();
        // Node actions go after the entries the item itself supplies. Both the menu and the
        // toolbar call getActions, which returns an empty list unless overridden.
        ArrayList actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            menu.add((Action) actions.get(i));
        }
        return menu;
    }
    
    public JToolBar createToolBar() throws HgException {
        JToolBar toolBar = ((DocItem) getUserObject()).createToolBar();
        ArrayList actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            toolBar.add((Action) actions.get(i));
        }
        return toolBar;
    }
    
    /**
     * Returns the actions added to the popup menu and the toolbar of this node.
     */
    public ArrayList getActions() {
        return new ArrayList();
    }
 
}
