package com.obdatix.doc;

import com.talvezo.util.CharsetDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Small editor helpers: file paths of dropped URLs and file lists, expressions that refer to
 * an element's attribute, and the entries of a zip stream.
 */
public class DocUtil {

	/** The local path of a file: URL, with %-escapes decoded. */
	public static String toFilePath(URL url) {
		try {
			return new File(url.toURI()).getPath();
		} catch (Exception e) {
			return url.getPath();
		}
	}

	/**
	 * The files of a text/uri-list ("file:" URIs one a line, "#" lines are comments); null when the
	 * text is not such a list.
	 */
	public static List parseFileList(String text) {
		List ret = new ArrayList();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (!line.startsWith("file:")) {
				return null;
			}
			try {
				ret.add(new File(new URI(line)));
			} catch (Exception e) {
				return null;
			}
		}
		return ret.isEmpty() ? null : ret;
	}

	/**
	 * The expression for attribute att of the element named name ($a.name.att, see
	 * DocFieldResolver), inside "{%" "%}" when wrap is set.
	 */
	public static String fieldRef(String name, String att, boolean wrap) {
		String ref = "$a." + name + "." + att;
		return wrap ? "{%" + ref + "%}" : ref;
	}

	/** The entries of a zip stream by name, in name order, each read whole. */
	public static Map readZip(InputStream in) throws IOException {
		Map entries = new TreeMap();
		ZipInputStream zis = new ZipInputStream(in);
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CharsetDetector.copy(zis, bos);
			entries.put(e.getName(), bos.toByteArray());
		}
		return entries;
	}
}
