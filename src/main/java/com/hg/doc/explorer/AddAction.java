/*
 * Toolbar action that, when fired, has its FileBrowser let the user pick local files and upload
 * them into the browsed folder.
 */
package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AddAction extends ToolAction {
	final FileBrowser browser;
	
	public void actionPerformed(ActionEvent evt) {
		browser.openFiles();
	}
	AddAction(FileBrowser browser, String text, ImageIcon icon, Object target) {
        super(text, icon, target);
        this.browser = browser;
    }
}
