package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Toolbar action sharing the selected files with other users, or ending their sharing.
 */
final class ShareAction extends ToolAction {
	final FileBrowser browser;
	final boolean shared;

	public void actionPerformed(ActionEvent evt) {
		browser.setSelectedShared(shared);
	}

	ShareAction(FileBrowser browser, String text, ImageIcon icon, boolean shared) {
		super(text, icon);
		this.browser = browser;
		this.shared = shared;
	}
}
