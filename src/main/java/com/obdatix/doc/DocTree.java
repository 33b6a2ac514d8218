package com.obdatix.doc;

import javax.swing.JTree;

/**
 * The tree of the data panel: parameters, connections and data sets of the document
 * (DocTreeModel).
 */
public class DocTree extends JTree {
	private DocEditor owner;

	public DocTree(DocEditor owner) {
		super(new DocTreeModel());
		this.owner = owner;
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/** Shows the parameters, connections and data sets of doc, each category expanded. */
	public void loadDocument(XDoc doc) {
		DocTreeModel model = (DocTreeModel) getModel();
		model.loadDoc(owner, doc);
		model.reload();
		expandPath(new javax.swing.tree.TreePath(model.getRoot()));
		for (int i = getRowCount() - 1; i >= 0; i--) {
			expandRow(i);
		}
	}

	/** Opens the multi-language editor of the shared language library. */
	public void translate() {
		new TranslationDialog(owner, LanguageLibrary.instance).setVisible(true);
	}
}
