package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * 添加
 */
final class AddAction extends ToolAction {

	AddAction(final DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super( text, icon, target);
		this.panel = panel;
	}

	/**
	 * Adds the editor's current selection to the library; an HgException is reported instead of
	 * being propagated.
	 */
	public void actionPerformed(ActionEvent evt) {
		try {
			panel.addCurrent();
		} catch (HgException ex) {
			ErrorDialog.show(ex);
		}
	}

	final DocEditPanel panel;
}	// end class AddAction
