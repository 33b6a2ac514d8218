/*
 * Tree model with a fixed root labelled HGSQL, whose single child is an ExplorerNode wrapping a
 * ConnectionMgr built for the given manager.
 */
package com.hg.mgr;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree Model
 */
public class DbTreeModel extends DefaultTreeModel{

	/**
	 * Constructor
	 */
	public DbTreeModel(VDBMgr manager, TreeNode root){
		super(new DefaultMutableTreeNode("HGSQL"));
		ConnectionMgr connMgr = new ConnectionMgr(manager);
		ExplorerNode node = new ExplorerNode(connMgr);
		((DefaultMutableTreeNode)this.root).add(node);
	}
	
	
}
