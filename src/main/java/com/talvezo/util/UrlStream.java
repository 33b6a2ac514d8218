package com.talvezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file path or URL to read from or write to. A file path may carry options after its last
 * comma ("a.csv,GBK"); a relative file path is taken from SysMgr.homePath.
 */
public class UrlStream {
	/**
	 * The path or URL, without the options.
	 */
	public String location;

	private String options = "";

	public UrlStream(String location) {
		int i = location.lastIndexOf(',');
		if (i >= 0 && location.indexOf('?') < 0 && location.indexOf('/', i) < 0
				&& location.indexOf('\\', i) < 0) {
			options = location.substring(i + 1);
			location = location.substring(0, i);
		}
		this.location = location;
	}

	public InputStream openStream() throws IOException {
		if (isUrl(location)) {
			return new URL(location).openStream();
		}
		return new FileInputStream(SysMgr.getRealPath(location));
	}

	/**
	 * Opens the file for writing, creating its directories. Only files (and file: URLs) can be
	 * written.
	 */
	public OutputStream openOutput() throws IOException {
		File file;
		if (isUrl(location)) {
			URL url = new URL(location);
			if (!url.getProtocol().equals("file")) {
				throw new IOException("cannot write to " + location);
			}
			file = new File(url.getPath());
		} else {
			file = new File(SysMgr.getRealPath(location));
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return new FileOutputStream(file);
	}

	/**
	 * The lower-case extension of the file name ("jpeg" gives "jpg"), "" when it has none.
	 */
	public String getFormat() {
		String name = location;
		if (isUrl(name)) {
			int q = name.indexOf('?');
			if (q >= 0) {
				name = name.substring(0, q);
			}
			q = name.indexOf('#');
			if (q >= 0) {
				name = name.substring(0, q);
			}
		}
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		int i = name.lastIndexOf('.');
		if (i <= 0) {
			return "";
		}
		String format = name.substring(i + 1).toLowerCase();
		return format.equals("jpeg") ? "jpg" : format;
	}

	/**
	 * The text after the comma of a file path, "" when there is none.
	 */
	public String getOptions() {
		return options;
	}

	/**
	 * The directory part of a path or URL, with '/' separators and ending in '/'. A last segment
	 * without a dot is taken as a directory: "a/b.xml" gives "a/", "${DBHOME}PUBLIC" gives
	 * "${DBHOME}PUBLIC/"; "" stays "".
	 */
	public static String getBaseUrl(String path) {
		if (path == null || path.length() == 0) {
			return "";
		}
		String p = path.replace('\\', '/');
		int q = p.indexOf('?');
		if (q >= 0) {
			p = p.substring(0, q);
		}
		int slash = p.lastIndexOf('/');
		int host = p.indexOf("://");
		if (host >= 0 && slash < host + 3) {
			return p + "/";
		}
		if (p.substring(slash + 1).indexOf('.') < 0) {
			return p.endsWith("/") ? p : p + "/";
		}
		return p.substring(0, slash + 1);
	}

	/**
	 * A directory path with '/' separators, ending in '/'.
	 */
	public static String normalize(String path) {
		String p = path.replace('\\', '/');
		return p.endsWith("/") ? p : p + "/";
	}

	private static boolean isUrl(String s) {
		return s.matches("(?s)[A-Za-z][A-Za-z0-9+.-]+:.*");
	}
}
