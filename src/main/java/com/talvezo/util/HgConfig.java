package com.talvezo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the configuration lives. The main properties file is hgconf.properties in SysMgr.homePath;
 * its keys name the other configuration files (doc.language, doc.const, doc.extele) and the login
 * class (doc.auth).
 */
public class HgConfig {
	public static final String CONF_FILE = "hgconf.properties";

	/**
	 * The path of the main properties file.
	 */
	public static String getHgConf() {
		return SysMgr.getRealPath(CONF_FILE);
	}

	/**
	 * The value of key in the main configuration, or def when the key is absent.
	 */
	public static String getConf(String key, String def) {
		SysMgr.init();
		return SysMgr.getProperty(key, def);
	}

	/**
	 * Opens the file named by key (defaultFile when absent); a relative name is taken from
	 * SysMgr.homePath, as UrlStream does.
	 */
	public static InputStream getConfIn(String key, String defaultFile) throws IOException {
		return new UrlStream(getConf(key, defaultFile)).openStream();
	}
}
