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

	/** Shows the parameters, connections and data sets of doc. */
	public void loadDocument(XDoc doc) {
		((DocTreeModel) getModel()).loadDoc(owner, doc);
	}

	/** Opens the multi-language editor of the shared language library. */
	public void translate() {
		new TranslationDialog(owner, LanguageLibrary.instance).setVisible(true);
	}
}
