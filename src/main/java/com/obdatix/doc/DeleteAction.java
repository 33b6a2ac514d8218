package com.obdatix.doc;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * 删除
 */
final class DeleteAction extends ToolAction {

	DeleteAction(final DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super( text, icon, target);
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent evt) {
		// Passes false so the user must confirm before items are removed.
		panel.deleteSelected(false);
	}

	final DocEditPanel panel;
}	// end class DeleteAction
