package com.obdatix.doc;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * 删除: deletes the selected items of a DocEditPanel library or of a ParamTreePanel; label, icon
 * and target pass unchanged to ToolAction.
 */
final class DeleteAction extends ToolAction {

	DeleteAction(final DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super( text, icon, target);
		this.panel = panel;
		this.paramPanel = null;
	}

	DeleteAction(ParamTreePanel paramtreepanel, String s, ImageIcon imageicon, Object obj) {
		super(s, imageicon, obj);
		this.panel = null;
		this.paramPanel = paramtreepanel;
	}

	public void actionPerformed(ActionEvent evt) {
		if (paramPanel != null) {
			paramPanel.deleteSelected();
			return;
		}
		// Passes false so the user must confirm before items are removed.
		panel.deleteSelected(false);
	}

	final DocEditPanel panel;
	final ParamTreePanel paramPanel;
}	// end class DeleteAction
