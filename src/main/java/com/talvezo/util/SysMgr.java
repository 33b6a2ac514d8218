package com.talvezo.util;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * The process-wide settings: the home directory, the properties of the main configuration file
 * (HgConfig.getHgConf()) and the temporary directory. The file is read once, on the first init
 * or property read; a missing or unreadable file leaves the settings empty, and it never
 * overrides a value set before it was read.
 */
public class SysMgr {
	/**
	 * The directory relative paths are resolved against: the working directory, or the web
	 * application's root when a servlet sets it.
	 */
	public static String homePath = FileUtil.getProperty("user.dir", "");

	private static final Properties props = new Properties();

	private static boolean loaded;

	public static void init() {
		synchronized (props) {
			if (loaded) {
				return;
			}
			loaded = true;
		Properties file = new Properties();
		try {
			InputStream in = new UrlStream(HgConfig.getHgConf()).openStream();
			try {
				file.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// no configuration file: every property keeps its default
		}
			for (Map.Entry e : file.entrySet()) {
				if (!props.containsKey(e.getKey())) {
					props.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * As init(); with applyLookAndFeel the Swing look and feel named by the property
	 * userLookAndFeel is installed.
	 */
	public static void init(boolean applyLookAndFeel) {
		init();
		if (applyLookAndFeel) {
			String laf = getProperty("userLookAndFeel");
			if (laf.length() > 0) {
				try {
					UIManager.setLookAndFeel(laf);
				} catch (Exception e) {
					ErrorLog.log("look and feel " + laf + ": " + e);
				}
			}
		}
	}

	/**
	 * As init(boolean), then conf's entries replace the settings of the same name.
	 */
	public static void init(Properties conf, boolean applyLookAndFeel) {
		init();
		synchronized (props) {
			props.putAll(conf);
		}
		init(applyLookAndFeel);
	}

	/**
	 * The value of key, "" when absent.
	 */
	public static String getProperty(String key) {
		return getProperty(key, "");
	}

	public static String getProperty(String key, String def) {
		init();
		return props.getProperty(key, def);
	}

	public static void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * The temporary directory, ending with a separator.
	 */
	public static String getTmpPath() {
		return FileUtil.getTempDir() + File.separator;
	}

	/**
	 * Replaces each ${NAME} by the setting, system property or environment variable NAME ("" when
	 * none has it), then resolves a relative path against homePath. Absolute paths and URLs are
	 * kept.
	 */
	public static String getRealPath(String path) {
		if (path == null) {
			path = "";
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = path.indexOf("${", pos)) >= 0) {
			int end = path.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			sb.append(path, pos, start).append(variable(path.substring(start + 2, end)));
			pos = end + 1;
		}
		String s = sb.append(path.substring(pos)).toString();
		if (s.startsWith("/") || s.startsWith("\\") || s.matches("(?s)[A-Za-z]:[/\\\\].*")
				|| s.matches("(?s)[A-Za-z][A-Za-z0-9+.-]+:.*")) {
			return s;
		}
		String home = homePath == null ? "" : homePath;
		if (home.length() == 0 || home.endsWith("/") || home.endsWith("\\")) {
			return home + s;
		}
		return home + File.separator + s;
	}

	private static String variable(String name) {
		String v = props.getProperty(name);
		if (v == null) {
			v = FileUtil.getProperty(name, null);
		}
		if (v == null) {
			try {
				v = System.getenv(name);
			} catch (SecurityException e) {
				v = null;
			}
		}
		return v == null ? "" : v;
	}
}
