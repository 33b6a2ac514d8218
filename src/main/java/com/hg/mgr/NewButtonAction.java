/*
 * Toolbar button handler that runs onNew on the source node and then refreshes the owner; an
 * HgException shows an error dialog and skips the refresh.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class NewButtonAction extends ActionBase{
	final ObjectNode owner;
	NewButtonAction(ObjectNode owner, Object source){
		super(source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		try{
			((ObjectNode) source).onNew();
			owner.refresh();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}

}
