/*
 * Toolbar action that replaces the panel's selected library item with the main document's current
 * selection.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * 替换当前选择的元素为当前环境下主文档的选择内容
 */
final class ReplaceAction extends ToolAction {

	ReplaceAction(final DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super(text, icon, target);
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent evt) {
		try {
			panel.replaceCurrent();
		} catch (HgException ex) {
			// Errors from capturing the selection are shown in a dialog instead of propagating.
			ErrorDialog.show(ex);
		}
	}

	final DocEditPanel panel;
}	// end class ReplaceAction
