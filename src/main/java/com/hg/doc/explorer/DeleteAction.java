/*
 * Toolbar action that, when fired, has its FileBrowser confirm once and then remove each row
 * selected in its table.
 */
package com.hg.doc.explorer;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class DeleteAction extends ToolAction {
	final FileBrowser browser;
	
	public void actionPerformed(ActionEvent evt) {
		browser.deleteSelected();
	}
	DeleteAction(FileBrowser browser, String text, ImageIcon icon, Object target) {
        super(text, icon, target);
        this.browser = browser;
    }
}
