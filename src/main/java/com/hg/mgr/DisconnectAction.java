/*
 * Closes the owner node's connection and clears its state, then asks the manager to refresh and
 * reselect the node.
 */
package com.hg.mgr;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ToolAction;

final class DisconnectAction extends ToolAction{
	final ConnectionNode owner;
	DisconnectAction(ConnectionNode owner, String name, ImageIcon icon, Object source){
		super(name, icon, source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		owner.disconnect();
		owner.manager.refreshNode();
		owner.manager.reSelectNode();
	}
}
