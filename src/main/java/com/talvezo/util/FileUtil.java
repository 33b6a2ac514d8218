package com.talvezo.util;

import java.io.File;

/**
 * System properties and the user's and temporary directories. A property that cannot be read
 * (missing, or denied to an applet or servlet) gives the default.
 */
public class FileUtil {
	public static String getProperty(String key, String def) {
		try {
			return System.getProperty(key, def);
		} catch (SecurityException e) {
			return def;
		}
	}

	/**
	 * The directory of the per-user settings: the user's home directory.
	 */
	public static String getUserDir() {
		return getProperty("user.home", getProperty("user.dir", ""));
	}

	/**
	 * The system temporary directory, without a trailing separator.
	 */
	public static String getTempDir() {
		String dir = getProperty("java.io.tmpdir", ".");
		while (dir.length() > 1 && (dir.endsWith("/") || dir.endsWith("\\"))) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}
}
