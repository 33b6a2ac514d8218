package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * 添加: adds the editor's selection to a DocEditPanel library, or a parameter in a ParamTreePanel;
 * label, icon and target pass unchanged to ToolAction.
 */
final class AddAction extends ToolAction {

	AddAction(final DocEditPanel panel, String text, ImageIcon icon, Object target) {
		super( text, icon, target);
		this.panel = panel;
		this.paramPanel = null;
	}

	AddAction(ParamTreePanel paramtreepanel, String s, ImageIcon imageicon, Object obj) {
		super(s, imageicon, obj);
		this.panel = null;
		this.paramPanel = paramtreepanel;
	}

	/**
	 * Adds the editor's current selection to the library; an HgException is reported instead of
	 * being propagated.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (paramPanel != null) {
			paramPanel.addParam();
			return;
		}
		try {
			panel.addCurrent();
		} catch (HgException ex) {
			ErrorDialog.show(ex);
		}
	}

	final DocEditPanel panel;
	final ParamTreePanel paramPanel;
}	// end class AddAction
