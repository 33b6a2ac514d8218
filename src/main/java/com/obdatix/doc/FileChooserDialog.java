/*
 * Path chooser whose inherited path field gets text support and dragging, exposed through
 * getTextField.
 */
package com.obdatix.doc;

import com.hg.jpd.PathChooser;
import com.hg.swing.TextSupport;

import javax.swing.JTextField;

/**
 * 文件选择对话框
 */
public class FileChooserDialog extends PathChooser {

	public FileChooserDialog() {
		TextSupport.install(pathField);
		pathField.setDragEnabled(true);
	}
	
	public JTextField getTextField() {
		return pathField;
	}
}
