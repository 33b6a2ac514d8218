package com.obdatix.doc;

import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.SysMgr;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The format plug-ins. doc.xFormat (or setXFormatPath) names a file or URL of "format=class" lines;
 * each class implements ReadableFormat, WriteableFormat and/or PaintableFormat and is found by its
 * format name. Read once, on first use.
 */
public class FormatConfig {

	private static String path;
	private static Map formats;

	/** Sets the location of the list; it is read again on next use. */
	public static synchronized void setXFormatPath(String url) {
		path = url == null ? "" : url;
		formats = null;
	}

	public static ReadableFormat findReader(String format) {
		Object o = find(format);
		return o instanceof ReadableFormat ? (ReadableFormat) o : null;
	}

	public static WriteableFormat findWriter(String format) {
		Object o = find(format);
		return o instanceof WriteableFormat ? (WriteableFormat) o : null;
	}

	public static PaintableFormat findPaintable(String format) {
		Object o = find(format);
		return o instanceof PaintableFormat ? (PaintableFormat) o : null;
	}

	private static synchronized Object find(String format) {
		if (formats == null) {
			formats = load();
		}
		return formats.get(format.toLowerCase());
	}

	private static Map load() {
		Map ret = new HashMap();
		String loc = path != null ? path : SysMgr.getProperty("doc.xFormat", "");
		if (loc.length() == 0) {
			return ret;
		}
		Properties list = new Properties();
		try {
			InputStream in = loc.indexOf(":/") > 1 ? new URL(loc).openStream()
					: new java.io.FileInputStream(new File(loc));
			try {
				list.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ErrorLog.log("读取扩展格式列表" + loc + "失败:" + e.getMessage());
			return ret;
		}
		for (Iterator it = list.keySet().iterator(); it.hasNext();) {
			String fmt = (String) it.next();
			String cls = list.getProperty(fmt).trim();
			try {
				ret.put(fmt.trim().toLowerCase(), Class.forName(cls).newInstance());
			} catch (Throwable e) {
				ErrorLog.log("初始化扩展格式" + cls + "失败:" + e.getMessage());
			}
		}
		return ret;
	}
}
