/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A file chooser with a path field beside the file list, where a path or a URL may be typed. The
 * field follows the selected file, Enter in it accepts it; getPath gives the field's text.
 */
public class PathChooser extends JFileChooser {
	protected JTextField pathField = new JTextField();

	public PathChooser() {
		JPanel side = new JPanel(new BorderLayout(0, 4));
		side.add(new JLabel("路径或网址:"), BorderLayout.NORTH);
		side.add(pathField, BorderLayout.CENTER);
		pathField.setColumns(18);
		JPanel accessory = new JPanel(new BorderLayout());
		accessory.add(side, BorderLayout.NORTH);
		setAccessory(accessory);
		// Enter in the field accepts what was typed there
		pathField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				approveSelection();
			}
		});
		addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getNewValue() != null) {
					pathField.setText(((File) e.getNewValue()).getPath());
				}
			}
		});
	}

	/** Shows path in the field and, when it names a file, selects that file. */
	public void setPath(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		if (path.indexOf("://") < 0) {
			File f = new File(path);
			setCurrentDirectory(f.getAbsoluteFile().getParentFile());
			setSelectedFile(f);
		}
		pathField.setText(path);
	}

	/** The typed or selected path or URL. */
	public String getPath() {
		String p = pathField.getText().trim();
		if (p.length() == 0 && getSelectedFile() != null) {
			p = getSelectedFile().getPath();
		}
		return p;
	}

	public void approveSelection() {
		String p = pathField.getText().trim();
		if (getSelectedFile() == null && p.length() > 0 && p.indexOf("://") < 0) {
			setSelectedFile(new File(p));
		}
		super.approveSelection();
	}
}
