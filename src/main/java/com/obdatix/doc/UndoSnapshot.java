package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

/**
 * One state of a document view for undo and redo: the document as XML text, taken when the
 * snapshot is made; restore() shows that state again in the view.
 */
public class UndoSnapshot {
	private DocumentView view;
	String xml;

	public UndoSnapshot(UndoHistory history) {
		this.view = history.editor;
		this.xml = XmlWriter.toXmlString(view.saveDocument());
	}

	public void restore() {
		try {
			XDoc doc = XmlWriter.parse(xml);
			doc.url = view.createDocument().url;
			view.setDocument(doc);
		} catch (HgException e) {
			ErrorDialog.show(e);
		}
	}

	/** Drops the stored text. */
	public void dispose() {
		xml = null;
	}
}
