/*
 * Opens the owner's database connection and then asks the manager to refresh and reselect the
 * node; on HgException it shows an error dialog and skips both calls.
 */
package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ConnectAction extends ToolAction{
	final ConnectionNode owner;
	ConnectAction(ConnectionNode owner, String name, ImageIcon icon, Object source){
		super(name, icon, source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		try{
			owner.connect();
			owner.manager.refreshNode();
			owner.manager.reSelectNode();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}
}
