package com.talvezo.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date and time texts of documents: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" and "HH:mm:ss".
 */
public class DateFormats {
	/**
	 * The date pattern (chart date axes)
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * The current date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String nowString() {
		return format(new Date());
	}

	/**
	 * The current date as "yyyy-MM-dd".
	 */
	public static String currentDate() {
		return new SimpleDateFormat(DATE_PATTERN).format(new Date());
	}

	/**
	 * The date as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String format(Date date) {
		return new SimpleDateFormat(DATETIME_PATTERN).format(date);
	}

	/**
	 * Read "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm".
	 */
	public static Date parseDateTime(String s) throws ParseException {
		return parse(s, new String[] {DATETIME_PATTERN, "yyyy-MM-dd HH:mm"});
	}

	/**
	 * Read "yyyy-MM-dd".
	 */
	public static Date parseDate(String s) throws ParseException {
		return parse(s, new String[] {DATE_PATTERN});
	}

	/**
	 * Read "HH:mm:ss" or "HH:mm" (a time on 1970-01-01).
	 */
	public static Date parseTime(String s) throws ParseException {
		return parse(s, new String[] {TIME_PATTERN, "HH:mm"});
	}

	/**
	 * The first pattern that reads the whole trimmed text, with fields in range.
	 */
	private static Date parse(String s, String[] patterns) throws ParseException {
		String t = s == null ? "" : s.trim();
		for (int i = 0; i < patterns.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d != null && pos.getIndex() == t.length()) {
				return d;
			}
		}
		throw new ParseException("Unparseable date: \"" + s + "\"", 0);
	}
}
