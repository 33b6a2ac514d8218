package com.talvezo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional libraries by short name. A library is present when its probe class can be loaded.
 */
public class ConfigUtil {
	private static final Map<String, String> PROBES = new HashMap<String, String>();

	static {
		PROBES.put("poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook");
		PROBES.put("itext", "com.lowagie.text.Document");
		PROBES.put("zxing", "com.google.zxing.MultiFormatWriter");
		PROBES.put("jfreechart", "org.jfree.chart.JFreeChart");
		PROBES.put("bsh", "bsh.Interpreter");
		PROBES.put("filters", "com.jhlabs.image.PointFilter");
		PROBES.put("fgio", "org.freehep.graphicsio.svg.SVGGraphics2D");
		PROBES.put("rsyntaxtextarea", "org.fife.ui.rsyntaxtextarea.RSyntaxTextArea");
	}

	/**
	 * Whether the library of that short name is on the class path; an unknown name is absent.
	 */
	public static boolean hasLibrary(String name) {
		String probe = PROBES.get(name);
		return probe != null && classExists(probe);
	}

	/**
	 * Throws when the library of that short name is absent.
	 */
	public static void checkLibrary(String name) throws HgException {
		if (!hasLibrary(name)) {
			throw new HgException("缺少组件: " + name);
		}
	}

	public static boolean classExists(String className) {
		try {
			Class.forName(className, false, ConfigUtil.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
