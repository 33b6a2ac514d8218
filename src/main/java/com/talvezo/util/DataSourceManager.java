package com.talvezo.util;

/**
 * The server's named data sources, defined by SysMgr properties: for a source NAME,
 * doc.ds.NAME.url (required), doc.ds.NAME.driver, doc.ds.NAME.user and doc.ds.NAME.password.
 */
public class DataSourceManager {
	private static final DataSourceManager instance = new DataSourceManager();

	private DataSourceManager() {
	}

	public static DataSourceManager getInstance() {
		return instance;
	}

	/**
	 * The data source called name, or null when doc.ds.name.url is not set.
	 */
	public DataSource lookup(String name) {
		String key = "doc.ds." + name + ".";
		String url = SysMgr.getProperty(key + "url");
		if (url.length() == 0) {
			return null;
		}
		return new DataSource(SysMgr.getProperty(key + "driver"), url, SysMgr.getProperty(key + "user"),
				SysMgr.getProperty(key + "password"));
	}
}
