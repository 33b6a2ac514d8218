package com.obdatix.doc;

import com.hg.sql.SqlText;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Names in the designer: the expression text that the outline drags into a document for a
 * parameter, a data set or a field (p.name and s.name are read by DocFieldResolver), the
 * check of a typed element or parameter name, and the short name of a library file.
 */
public class NameResolver {

	/** The expression of the data set of element name (s.name, see DocFieldResolver). */
	public static String resolveName(DocEditor editor, String name, boolean force, boolean wrap) {
		String ref = "s." + name + (force ? ".true" : "");
		return wrap ? "{%" + ref + "%}" : ref;
	}

	/** The dragged text of a parameter: its value expression. */
	public static String referenceText(DocEditor editor, String name) {
		return "{%p." + name + "%}";
	}

	/**
	 * The dragged text of a field of a data element: an XML path ("./...") is read with xv, any
	 * other path is the column of the element, v('element','column') (read back by StatDialog).
	 */
	public static String displayName(DocEditor editor, String element, String path, boolean wrap) {
		String ref = path.startsWith("./") ? "xv(" + SqlText.quote(path) + ")" : "v(" + SqlText.quote(element) + "," + SqlText.quote(path) + ")";
		return wrap ? "{%" + ref + "%}" : ref;
	}

	/** The file name of a library path or URL, without directory and extension. */
	public static String displayName(String url) {
		String name = url.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The trimmed name when it is a valid name (letters, digits, '_', not starting with a digit);
	 * otherwise a message is shown and HgException thrown.
	 */
	public static String normalizeName(Component owner, String name) throws HgException {
		String n = name == null ? "" : name.trim();
		boolean ok = n.length() > 0 && !Character.isDigit(n.charAt(0));
		for (int i = 0; ok && i < n.length(); i++) {
			char c = n.charAt(i);
			ok = Character.isLetterOrDigit(c) || c == '_';
		}
		if (!ok) {
			ErrorDialog.showWarning(owner, "名称无效: " + n);
			throw new HgException("名称无效: " + n);
		}
		return n;
	}

	/** A file chosen in an open dialog starting at path; null when cancelled. */
	public static String chooseFile(Component owner, FileFilter filter, String path) {
		JFileChooser chooser = new JFileChooser();
		if (path != null && path.length() > 0) {
			chooser.setSelectedFile(new File(path));
		}
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		return chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}
}
