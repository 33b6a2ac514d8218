/*
 * Tree node that adds a non-leaf item's children() nodes when built; DocItem and RootItem return
 * DocTreeNodes, so the whole subtree below is built eagerly.
 */
package com.hg.doc.tree;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DocTreeNode extends DefaultMutableTreeNode
{
    public DocTreeNode(TreeItem node)
    {
        super(node);
        if (!node.isLeaf())
        {
            ArrayList list = node.children();
            for (int i = 0; i < list.size(); i ++)
            {
                add((MutableTreeNode) list.get(i));
            }
        }
    }
}
