/*
 * Opens the source node's query dialog through showQueryDialog, showing any HgException from
 * building or applying the query in an error dialog.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class QueryButtonAction extends ActionBase{
	final ObjectNode owner;
	QueryButtonAction(ObjectNode owner, Object source){
		super(source);
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent event){
		ObjectNode obj = (ObjectNode)source;
		try{
			obj.showQueryDialog();
		} catch (HgException e){
			ErrorDialog.show(e);
		}
	}
}
