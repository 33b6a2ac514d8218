/*
 * Tree node that loads its DebugVar children on demand: a placeholder child makes it look
 * expandable, and load replaces it with real nodes once.
 */
package com.hg.mgr.debug;

import com.talvezo.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

public class DebugNode extends DefaultMutableTreeNode {

    private boolean loaded = false;

    public DebugNode(DebugVar obj) {
        super(obj);
        add(new DefaultMutableTreeNode()); // 占位子结点，使结点显示为可展开
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() throws HgException {
        if (!loaded) {
            refreshChildren();
            loaded = true;
        }
    }

    /**
     * Children are removed before the query, so if loadChildren throws the node is left empty and
     * load keeps loaded false, letting a later call retry.
     */
    public void refreshChildren() throws HgException {
        DebugVar var = (DebugVar) getUserObject();
        removeAllChildren();
        ArrayList children = var.loadChildren();
        for (int i = 0; i < children.size(); i++) {
            add(new DebugNode((DebugVar) children.get(i)));
        }
    }

}
