package com.obdatix.doc;

import com.hg.xdoc.XDataSelector;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The built-in "预置" tab of the data source dialog: the data source text typed as it is stored
 * (for example "xml:..." or a URL).
 */
public class PresetPanel implements XDataSelector {
	private JTextArea text = new JTextArea();
	private JScrollPane view = new JScrollPane(text);

	public String getName() {
		return "预置";
	}

	public Component getViewComp() {
		return view;
	}

	/** The text, null when empty. */
	public String getSelect() {
		String s = text.getText().trim();
		return s.length() == 0 ? null : s;
	}

	public void setSelection(String selection) {
		text.setText(selection == null ? "" : selection);
	}
}
