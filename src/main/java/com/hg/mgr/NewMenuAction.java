/*
 * Named menu and toolbar action that runs onNew on the source node and refreshes the owner
 * afterwards; an HgException from onNew shows an error dialog and skips the refresh.
 */
package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class NewMenuAction extends ToolAction{
	final ObjectNode owner;
	NewMenuAction(ObjectNode owner, String name, ImageIcon icon, Object source){
		super(name, icon, source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		try{
			((ObjectNode)source).onNew();
			owner.refresh();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}
}
