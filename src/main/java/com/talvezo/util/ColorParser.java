package com.talvezo.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Colours as text: "#rrggbb" (also "#rgb") or a colour name of java.awt.Color ("red",
 * "lightGray", ignoring case), as documents, filter parameters and chart ranges write them.
 */
public class ColorParser {

	/**
	 * The colour the text names, null when it names none.
	 */
	public static Color parse(String s) {
		return parse(s, null);
	}

	/**
	 * The colour the text names; def for null, empty or unreadable text. Text without '#' is
	 * read as a name only, so "FF0000" gives def.
	 */
	public static Color parse(String s, Color def) {
		if (s == null) {
			return def;
		}
		s = s.trim();
		if (s.startsWith("#")) {
			String hex = s.substring(1);
			if (hex.length() == 3) {
				hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0))
						.append(hex.charAt(1)).append(hex.charAt(1))
						.append(hex.charAt(2)).append(hex.charAt(2)).toString();
			}
			if (hex.length() != 6) {
				return def;
			}
			try {
				return new Color(Integer.parseInt(hex, 16));
			} catch (NumberFormatException e) {
				return def;
			}
		}
		if (s.length() > 0) {
			Field[] fields = Color.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == Color.class
						&& fields[i].getName().equalsIgnoreCase(s)) {
					try {
						return (Color) fields[i].get(null);
					} catch (IllegalAccessException e) {
						return def;
					}
				}
			}
		}
		return def;
	}

	/**
	 * The colour as "#rrggbb" in lower case, "" for null.
	 */
	public static String toHexString(Color c) {
		return toHexString(c, "");
	}

	/**
	 * The colour as "#rrggbb" in lower case, nullText for null.
	 */
	public static String toHexString(Color c, String nullText) {
		if (c == null) {
			return nullText;
		}
		String s = Integer.toHexString(c.getRGB() & 0xffffff);
		return "#000000".substring(0, 7 - s.length()) + s;
	}

	/**
	 * Black or white, whichever reads better on the colour: black on light colours.
	 */
	public static Color contrastColor(Color c) {
		double luma = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
		return luma >= 128 ? Color.BLACK : Color.WHITE;
	}
}
