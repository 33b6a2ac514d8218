/*
 * Toolbar action that, when fired, has its FileBrowser save each selected table row to a local
 * file the user chooses.
 */
package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class DownloadAction extends ToolAction {
	final FileBrowser browser;
	
	public void actionPerformed(ActionEvent evt) {
		browser.downloadSelected();
	}
	DownloadAction(FileBrowser browser, String text, ImageIcon icon, Object target) {
        super(text, icon, target);
        this.browser = browser;
    }
}
