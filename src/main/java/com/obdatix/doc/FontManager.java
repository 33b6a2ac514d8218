/*
 * Keeps static font state: TrueType files loaded from one font directory and the system font
 * families, merged into a sorted name array and a comma-joined string that are both built lazily
 * and cached. setFontDir, which reloadFonts and onFileChanged lead to, reloads the directory and
 * drops both caches. getFont prefers a loaded font of the given name and otherwise asks the
 * platform.
 */
package com.obdatix.doc;

import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 字体管理器。用于存放XDoc专用的字体。
 */
public class FontManager {
	/**
	 * Null means the list is rebuilt on the next getFontFamilies call.
	 */
	private static String[] fontFamilies = null;
	/**
	 * Keyed by the name each loaded font reports, not by its file name.
	 */
	private static Map loadedFonts = new HashMap();
	private static String fontDir = "";
	private static String familyList = null;
	
	/**
	 * 显式设置字体集。
	 */
	public static void setFontFamilies(String[] families) {
		// An explicit list stays in use until setFontDir clears it.
		fontFamilies = families;
		familyList = null;
	}
	
	/**
	 * 载入fontDir中的字体文件。
	 */
	public static void loadFontFiles() {
		File dir = new File(fontDir);
		// A missing path or a plain file loads nothing.
		if (!(dir.exists() && dir.isDirectory()))
			return;
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".ttf")) {
				try {
					InputStream in = new FileInputStream(files[i]);
					try {
						Font font = Font.createFont(Font.TRUETYPE_FONT, in);
						// A later file reporting the same font name replaces the earlier font.
						loadedFonts.put(font.getName(), font);
					}
					finally {
						in.close();
					}
				}
				catch (Exception e) {
					// A file that fails to read or parse is logged and skipped, and loading goes
					// on with the rest.
					ErrorLog.error(HgException.getStackTraceMsg(e));
				}
			}
		}
	}
	
	/**
	 * 获取可用的字体类别。
	 */
	public static String[] getFontFamilies() {
		if (fontFamilies == null) {
			Set fontFamilySet = new HashSet();
			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i=0; i<fonts.length; i++) {
				fontFamilySet.add(fonts[i]);
			}
			// The set keeps one copy of a name found both on the system and in the directory.
			fontFamilySet.addAll(loadedFonts.keySet());
			ArrayList fontFamilyList = new ArrayList();
			fontFamilyList.addAll(fontFamilySet);
			Object o = null;
			Collections.sort(fontFamilyList);
			
			fontFamilies = new String[fontFamilyList.size()];
			for (int i=0; i<fontFamilyList.size(); i++) {
				fontFamilies[i] = (String)fontFamilyList.get(i);
			}
			familyList = null;
		}
		return fontFamilies;
	}
	
	public static void reloadFonts() {
		setFontDir(fontDir);
	}
	
	/**
	 * 设定字体目录，以载入独有字体。
	 */
	public static void setFontDir(String path) {
		fontDir = new File(path).getPath();
		loadedFonts.clear();
		loadFontFiles();
		// Cleared after loading so the rebuilt list includes the new fonts.
		fontFamilies = null;
		familyList = null;
	}
	
	public static Font getFont(String family, int style, float size) {
		Font font = (Font)loadedFonts.get(family);
		if (font != null) {
			return font.deriveFont(style, size);
		}
		// The platform constructor takes an int size, so 10.5 becomes 10 here, while a loaded font
		// keeps 10.5.
		return new Font(family, style, (int)size);
	}
	
	public static String getFamilyList() {
		if (familyList == null) {
			StringBuffer sb = new StringBuffer();
			String[] families = getFontFamilies();
			for (int i=0; i<families.length; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(families[i]);
			}
			familyList = sb.toString();
		}
		return familyList;
	}
	
	public static String getFontDir() {
		return fontDir;
	}
	
	/**
	 * 当文件发生变化时调用此函数。
	 */
	public static void onFileChanged(String file) {
		// 只有xdoc字体目录下的文件变化才需要刷新。
		if (file.endsWith(".ttf") && new File(file).getParent().equals(fontDir)) {
			reloadFonts();
		}
	}
}
