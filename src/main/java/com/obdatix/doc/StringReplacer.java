package com.obdatix.doc;

/**
 * Renames a reference in a text value. The name is changed only inside the value's {%..%}
 * expressions, only where it stands as a whole name, and only in the forms that refer to the
 * kind that mode names (0 parameters, 1 data sets, 2 connections, 3 elements, 4 data elements):
 * f.name or f('name'), where f is one of the kind's functions (see DocEngine and
 * DocFieldResolver). A field, a word or a quoted text of the same name stays.
 */
public class StringReplacer {

	/** The functions that take a name of each kind: p, s, q, a, and s, v and a for data elements. */
	private static final String[][] FORMS = { { "p" }, { "s" }, { "q" }, { "a" }, { "s", "v", "a" } };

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
			buf.append(replaceName(value.substring(start, end), oldName, newName, FORMS[mode]));
			p = end;
		}
		buf.append(value.substring(p));
		return buf.toString();
	}

	private static String replaceName(String expr, String oldName, String newName, String[] funcs) {
		StringBuffer buf = new StringBuffer();
		int p = 0;
		for (int i = expr.indexOf(oldName); i >= 0; i = expr.indexOf(oldName, i + 1)) {
			if (i >= p && !isNamePart(expr, i - 1) && !isNamePart(expr, i + oldName.length())
					&& isReference(expr, i, funcs)) {
				buf.append(expr.substring(p, i)).append(newName);
				p = i + oldName.length();
			}
		}
		buf.append(expr.substring(p));
		return buf.toString();
	}

	/** Whether the name at i follows "f." or "f('" (or "f(\""), f one of funcs. */
	private static boolean isReference(String expr, int i, String[] funcs) {
		int j = i - 1;
		if (j >= 0 && (expr.charAt(j) == '\'' || expr.charAt(j) == '"')) {
			for (j--; j >= 0 && expr.charAt(j) == ' '; j--) {
			}
			if (j < 0 || expr.charAt(j) != '(') {
				return false;
			}
			for (j--; j >= 0 && expr.charAt(j) == ' '; j--) {
			}
		} else if (j < 0 || expr.charAt(j) != '.') {
			return false;
		} else {
			j--;
		}
		for (int k = 0; k < funcs.length; k++) {
			int f = j + 1 - funcs[k].length();
			if (f >= 0 && expr.regionMatches(true, f, funcs[k], 0, funcs[k].length()) && !isNamePart(expr, f - 1)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNamePart(String s, int i) {
		return i >= 0 && i < s.length() && Character.isJavaIdentifierPart(s.charAt(i));
	}
}
