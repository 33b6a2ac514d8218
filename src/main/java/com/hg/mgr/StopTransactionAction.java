/*
 * Turns autocommit back on for the owner's session with an alter session statement, then has the
 * manager reselect the node; on HgException it shows an error dialog and skips the reselect.
 */
package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class StopTransactionAction extends ToolAction{
	final ConnectionNode owner;
	StopTransactionAction(ConnectionNode owner, String name, ImageIcon icon, Object source){
		super(name, icon, source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		try{
			owner.connection2.execute("alter session set autocommit true");
			owner.manager.reSelectNode();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}
}
