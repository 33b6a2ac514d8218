package com.hg.doc.tree;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * The outline tree of a document: a "大纲" root over one entry per top-level DocNode.
 */
public class OutlineModel extends DefaultTreeModel
{
    public OutlineModel(ArrayList items)
    {
        super(new DocTreeNode(new RootItem(items)));
    }
}
