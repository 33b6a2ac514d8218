package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Toolbar action forwarding to renameSelected; also bound to the F2 key.
 */
final class RenameAction extends ToolAction {
	final FileBrowser browser;
	
	public void actionPerformed(ActionEvent evt) {
		browser.renameSelected();
	}
	RenameAction(FileBrowser browser, String text, ImageIcon icon, Object target) {
        super(text, icon, target);
        this.browser = browser;
    }
}
