package com.hg.mgr;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A text field for a data file below a base directory: a double click opens a file chooser there,
 * and the chosen file is entered relative to the base directory (or as an absolute path when it
 * lies outside).
 */
public class FileSelector extends JTextField {
	private String baseDir;

	public FileSelector(String baseDir) {
		this.baseDir = baseDir;
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
	}

	private void choose() {
		JFileChooser chooser = new JFileChooser(baseDir);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			setText(relativePath(chooser.getSelectedFile()));
		}
	}

	/** The path of file relative to the base directory, with "/" separators. */
	String relativePath(File file) {
		String base = new File(baseDir).getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.startsWith(base + File.separator)) {
			path = path.substring(base.length() + 1);
		}
		return path.replace(File.separatorChar, '/');
	}
}
