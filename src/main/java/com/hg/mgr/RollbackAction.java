/*
 * Sends a rollback over the owning ConnectionNode's connection, which offers this action only
 * outside autocommit mode; an HgException is shown in an error dialog.
 */
package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RollbackAction extends ToolAction{
	final ConnectionNode owner;
	RollbackAction(ConnectionNode owner, String name, ImageIcon icon, Object source){
		super(name, icon, source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		try{
			owner.connection2.execute("rollback");
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}
}
