/*
 * Keeps application settings in a static Properties table, loaded once when the class initializes
 * from xdoc.ini in the user directory, together with lists of recent and temporary file names.
 * Callers read and write values through the get and put methods. Changes reach disk only when save
 * is called, which first writes both lists back into the table as comma-joined strings. Load and
 * save failures are swallowed, so a missing or unreadable file just leaves the settings and lists
 * empty.
 */
package com.obdatix.doc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.talvezo.util.FileUtil;
import com.talvezo.util.NumberParser;

public class AppSettings {
	private static String configPath;
	private static Properties settings;
	public static ArrayList<String> recentFiles;
	public static ArrayList<String> tempFiles;
	
	static {
		configPath = new StringBuffer().append(FileUtil.getUserDir()).append("/").append("xdoc.ini").toString();
		settings = new Properties();
		recentFiles = new ArrayList<String>();
		tempFiles = new ArrayList<String>();
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configPath);
			settings.load(fis);
			// If the key is absent, splitting "" still returns one element, so the list starts
			// with a single empty-string entry.
			String[] names = settings.getProperty("recentFiles", "").split(",");
			for(int n=0; n<names.length; n++)
				recentFiles.add(names[n]);
			
			names = settings.getProperty("tempFiles", "").split(",");
			for(int n=0; n<names.length; n++)
				tempFiles.add(names[n]);
		}
		catch(Exception ex) {}
		finally {
			if(fis != null)
				try { fis.close(); } catch(Exception ex) {}
		}
	}
	
	public static void addRecentFile(String recentFile) {
		addToList(recentFiles, recentFile);
	}
	
	public static void addTempFile(String tempFile) {
		addToList(tempFiles, tempFile);
	}
	
	/**
	 * Moves file to the front: it is inserted at index 0, later equal entries are removed (n--
	 * rechecks the slot that shifted down), and the list is cut to 10. For example, [a, b, c] plus
	 * b gives [b, a, c]. Names starting with ':' are ignored.
	 */
	public static void addToList(List list, String file) {
		if(file.startsWith(":"))
			return;
		list.add(0, file);
		for(int n=1; n<list.size(); n++)
			if(list.get(n).equals(file))
				list.remove(n--);
		while(list.size() > 10)
			list.remove(list.size() - 1);
	}
	
	/**
	 * Inverse of the split in the static block, so an entry containing a comma comes back as
	 * several entries after a save and reload.
	 */
	private static String joinList(List list) {
		StringBuffer sb = new StringBuffer();
		for(int n=0; n<list.size(); n++) {
			if(n > 0)
				sb.append(",");
			sb.append(list.get(n));
		}
		return sb.toString();
	}
	
	public static String getSetting(String name) {
		return getSettingWithDefault(name, "");
	}
	
	public static String getSettingWithDefault(String name, String defVal) {
		return settings.getProperty(name, defVal);
	}
	
	/**
	 * A missing key reaches the parser as an empty string, not null.
	 */
	public static int getIntSetting(String name, int defVal) {
		return NumberParser.parseInt(getSetting(name), defVal);
	}
	
	/**
	 * The default is passed as text, so a missing key parses the string form of defVal.
	 */
	public static boolean getBooleanSetting(String name, boolean defVal) {
		return NumberParser.parseBoolean(getSettingWithDefault(name, String.valueOf(defVal)));
	}
	
	public static void putSetting(String name, String value) {
		settings.put(name, value);
	}
	
	public static void putIntSetting(String name, int value) {
		putSetting(name, String.valueOf(value));
	}
	
	/**
	 * The lists overwrite any value stored under recentFiles or tempFiles through putSetting.
	 */
	public static void save() {
		FileOutputStream fos = null;
		try {
			settings.put("recentFiles", joinList(recentFiles));
			settings.put("tempFiles", joinList(tempFiles));
			fos = new FileOutputStream(configPath);
			settings.store(fos, "");
		}
		catch(Exception ex) {}
		finally {
			if(fos != null)
				try { fos.close(); } catch(Exception ex) {}
		}
	}
	
	/**
	 * Sets the value only when the key is absent, so values loaded from the file take precedence.
	 */
	public static void putDefaultSetting(String name, String value) {
		if(!settings.containsKey(name))
			settings.put(name, value);
	}
}
