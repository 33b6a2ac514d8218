package com.hg.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of a {@link DomTreePanel}: {@link DocTreeNode}s in a DefaultTreeModel, empty until a
 * root is set.
 */
public class DocTree extends JTree {
  public DocTree() {
    super(new DefaultTreeModel(null));
  }
}
