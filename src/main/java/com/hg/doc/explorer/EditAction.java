/*
 * Toolbar action that, when fired, has its FileBrowser open the selected rows, in the document
 * designer when supported, otherwise by download.
 */
package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class EditAction extends ToolAction {
	final FileBrowser browser;
	
	public void actionPerformed(ActionEvent evt) {
		browser.openSelected();
	}
	EditAction(FileBrowser browser, String text, ImageIcon icon, Object target) {
        super(text, icon, target);
        this.browser = browser;
    }
}
