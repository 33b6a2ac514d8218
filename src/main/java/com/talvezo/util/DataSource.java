package com.talvezo.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A named JDBC data source of the document server: each {@link #getConnection()} opens a new
 * connection, which its user closes.
 */
public class DataSource {
	private final String driver;
	private final String url;
	private final String user;
	private final String password;

	public DataSource(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws HgException {
		try {
			return ConnectionFactory.open(driver, url, user, password);
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}
}
