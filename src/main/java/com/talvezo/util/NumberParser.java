package com.talvezo.util;

import java.util.Date;

/**
 * Lenient conversions of values (attribute text, table cells, combo box items) to numbers,
 * booleans, dates and text. The parse methods never throw: a value that does not read as the
 * wanted type gives the default.
 */
public class NumberParser {

	/**
	 * The value as a double, 0 when it is not a number.
	 */
	public static double parseDouble(Object value) {
		return parseDouble(value, 0);
	}

	/**
	 * The value as a double. A Number gives its value; text is trimmed and read up to its
	 * first character that cannot continue a number, so "12pt" gives 12 and "150%" gives 150.
	 * Null, empty text and text without a leading number give def.
	 */
	public static double parseDouble(Object value, double def) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null) {
			return def;
		}
		String s = value.toString().trim();
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			String p = numberPrefix(s);
			if (p.length() == 0) {
				return def;
			}
			try {
				return Double.parseDouble(p);
			} catch (NumberFormatException ex) {
				return def;
			}
		}
	}

	/**
	 * The value as an int, 0 when it is not a number.
	 */
	public static int parseInt(Object value) {
		return parseInt(value, 0);
	}

	/**
	 * The value as an int, read as parseDouble reads it and truncated: "14.0" gives 14.
	 * Non-numbers give def.
	 */
	public static int parseInt(Object value, int def) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return def;
		}
		String s = value.toString().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			double d = parseDouble(s, Double.NaN);
			return Double.isNaN(d) ? def : (int) d;
		}
	}

	/**
	 * The leading part of s that reads as a decimal number: optional sign, digits, an optional
	 * fraction. Empty when s does not start with a number.
	 */
	private static String numberPrefix(String s) {
		int i = 0;
		if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			i++;
		}
		int digits = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
			digits++;
		}
		if (i < s.length() && s.charAt(i) == '.') {
			int j = i + 1;
			while (j < s.length() && Character.isDigit(s.charAt(j))) {
				j++;
				digits++;
			}
			i = j;
		}
		return digits > 0 ? s.substring(0, i) : "";
	}

	/**
	 * The text as a Number for NumberFormat: a Long when it is a whole number, else a Double.
	 * Unlike the parse methods it throws NumberFormatException on text that is not a number,
	 * so that TextUtils.formatValue leaves such text as it is.
	 */
	public static Number toNumber(String s) {
		s = s.trim();
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return Double.valueOf(s);
		}
	}

	/**
	 * The value as a boolean, false when it is not one.
	 */
	public static boolean parseBoolean(Object value) {
		return parseBoolean(value, false);
	}

	/**
	 * The value as a boolean: a Boolean gives itself, a Number true when it is not 0; the texts
	 * "true", "yes" and "y" and non-zero numbers give true, "false", "no", "n" and zero
	 * false, ignoring case. Anything else gives def.
	 */
	public static boolean parseBoolean(Object value, boolean def) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value == null) {
			return def;
		}
		String s = value.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("y")) {
			return true;
		}
		if (s.equals("false") || s.equals("no") || s.equals("n")) {
			return false;
		}
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The text as a date: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "HH:mm:ss" (seconds may be
	 * left out), def when it is none of them.
	 */
	public static Date parseDate(String s, Date def) {
		if (s == null) {
			return def;
		}
		try {
			return DateFormats.parseDateTime(s);
		} catch (Exception e) {
			try {
				return DateFormats.parseDate(s);
			} catch (Exception ex) {
				try {
					return DateFormats.parseTime(s);
				} catch (Exception ex2) {
					return def;
				}
			}
		}
	}

	/**
	 * The value as text for a template: null gives "", a whole number has no fraction (3.0
	 * gives "3"), anything else its toString.
	 */
	public static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
		}
		return value.toString();
	}

	/**
	 * Undo the backslash escapes that TextUtils.quote writes: "\n", "\r" and "\t" become the
	 * control characters, and a backslash before any other character stands for that character.
	 */
	public static String decode(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (n == 'n') {
					buf.append('\n');
				} else if (n == 'r') {
					buf.append('\r');
				} else if (n == 't') {
					buf.append('\t');
				} else {
					buf.append(n);
				}
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
