package com.obdatix.doc;

/**
 * Renames a reference in a text value. The name is changed only inside the value's {%..%}
 * expressions and only where it stands as a whole name, so a longer name that holds it and the
 * words outside the expressions stay. The mode tells what the name refers to (0 parameters,
 * 1 data sets, 2 connections, 3 and 4 elements); a whole name is matched alike in each.
 */
public class StringReplacer {

	public static String replace(String value, String oldName, String newName, int mode) {
		if (value == null || oldName.length() == 0) {
			return value;
		}
		StringBuffer buf = new StringBuffer();
		int p = 0;
		for (int start = value.indexOf("{%"); start >= 0; start = value.indexOf("{%", p)) {
			int end = value.indexOf("%}", start + 2);
			if (end < 0) {
				break;
			}
			buf.append(value.substring(p, start));
			buf.append(replaceName(value.substring(start, end), oldName, newName));
			p = end;
		}
		buf.append(value.substring(p));
		return buf.toString();
	}

	private static String replaceName(String expr, String oldName, String newName) {
		StringBuffer buf = new StringBuffer();
		int p = 0;
		for (int i = expr.indexOf(oldName); i >= 0; i = expr.indexOf(oldName, i + 1)) {
			if (i >= p && !isNamePart(expr, i - 1) && !isNamePart(expr, i + oldName.length())) {
				buf.append(expr.substring(p, i)).append(newName);
				p = i + oldName.length();
			}
		}
		buf.append(expr.substring(p));
		return buf.toString();
	}

	private static boolean isNamePart(String s, int i) {
		return i >= 0 && i < s.length() && Character.isJavaIdentifierPart(s.charAt(i));
	}
}
