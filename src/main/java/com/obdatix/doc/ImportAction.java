/*
 * Toolbar action that asks for a document file, starting from the current library path, and
 * imports it into the panel's library; cancelling does nothing.
 */
package com.obdatix.doc;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ImportAction extends ToolAction {
	final DocEditPanel panel;

	ImportAction(DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super(text, icon, target);
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent evt) {
		final String url;
		url = NameResolver.chooseFile(panel.owner, DocLoader.fileFilter(), panel.getSelectedPath());
		if( url != null )
			panel.importDoc(url);
	}

}
