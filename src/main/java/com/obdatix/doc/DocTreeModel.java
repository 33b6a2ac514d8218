/*
 * Tree model whose root, labelled for parameters and data, holds three category nodes built from a
 * document: parameters, database connections and data sets.
 */
package com.obdatix.doc;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DocTreeModel extends DefaultTreeModel {
	public DocCategoryNode paramsNode;

	public DocCategoryNode dbconnsNode;

	public DocCategoryNode rowsetsNode;

	public DocTreeModel() {
		super(new DefaultMutableTreeNode("参数与数据"));
	}

	/**
	 * Clears the root and rebuilds all three categories, so the public fields point to the nodes
	 * of the last loaded document.
	 */
	public void loadDoc(DocEditor owner, XDoc doc) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) this
				.getRoot();
		root.removeAllChildren();
		// 参数
		root.add(paramsNode = new DocCategoryNode(owner, doc, "params"));
		// 数据库连接
		root.add(dbconnsNode = new DocCategoryNode(owner, doc, "dbconns"));
		// 数据集
		root.add(rowsetsNode = new DocCategoryNode(owner, doc, "rowsets"));
	}
}	// end class DocTreeModel
