/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.talvezo.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text helpers: string literals, statement splitting and the words and operator characters
 * that the SQL editor highlights.
 */
public class SqlText {
	/** The keywords, upper case, that the SQL editor highlights. */
	public static String[] keywords = { "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "ASC",
			"DESC", "AS", "AND", "OR", "NOT", "IS", "NULL", "TRUE", "FALSE", "INSERT", "INTO", "VALUES",
			"UPDATE", "SET", "DELETE", "CREATE", "ALTER", "DROP", "TABLE", "VIEW", "INDEX", "SCHEMA",
			"DATABASE", "TYPE", "ON", "COMMIT", "ROLLBACK", "GRANT", "REVOKE", "TO", "USER", "ROLE" };

	/** The operator characters that the SQL editor highlights. */
	public static char[] operators = { '+', '-', '*', '/', '%', '=', '<', '>', '!', '|', '(', ')',
			',', ';' };

	private SqlText() {
	}

	/**
	 * The string literal of s, as TextUtils.quote writes it ('' for a quote, backslash escapes
	 * for backslash, newline, CR and tab); "null" for null.
	 */
	public static String quote(String s) {
		return s == null ? "null" : TextUtils.quote(s);
	}

	/**
	 * The name a field reference stands for: trimmed, and a quoted name ('..' or "..") unquoted.
	 */
	public static String toFieldName(String s) {
		s = s.trim();
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1).replace("\"\"", "\"");
		}
		return TextUtils.unquote(s);
	}

	/**
	 * The statements of text, split at the semicolons outside quotes and trimmed; empty
	 * statements are dropped, and at least one (maybe "") is returned.
	 */
	public static String[] split(String text) {
		List parts = new ArrayList();
		char quote = 0;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i < text.length()) {
				char ch = text.charAt(i);
				if (quote != 0 || ch == '\'' || ch == '"') {
					quote = ch == quote ? 0 : quote != 0 ? quote : ch;
					continue;
				} else if (ch != ';') {
					continue;
				}
			}
			String part = text.substring(start, i).trim();
			if (part.length() > 0) {
				parts.add(part);
			}
			start = i + 1;
		}
		if (parts.isEmpty()) {
			parts.add("");
		}
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}
