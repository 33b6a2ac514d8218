/*
 * Modal base dialog with an OK/cancel result field and a check that warns about, and focuses, a
 * named field whose value is empty.
 */
package com.obdatix.doc;

import javax.swing.JOptionPane;

import com.hg.swing.BaseDialog;

public class InputDialog extends BaseDialog {

	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 1;
	public int result = OK_OPTION;
	/** 0 while creating a new item, 1 while editing an existing one. */
	protected int mode = 0;
	
	public InputDialog() {
		super();
		
		setModal(true);
	}
	
	/**
	 * Returns true when the field is empty, meaning the check failed.
	 */
	protected boolean checkNotEmpty(String name) {
		boolean error = false;
		if(getValue(name).length() == 0) {
			JOptionPane.showMessageDialog(this, findItem(name).label + "不能为空");
			
			findItem(name).component.requestFocus();
			error = true;
		}
		return error;
	}
}
