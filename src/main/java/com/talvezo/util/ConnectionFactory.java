package com.talvezo.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens plain JDBC connections.
 */
public class ConnectionFactory {
	private ConnectionFactory() {
	}

	/**
	 * Loads the driver class (when given) and opens a connection to url.
	 *
	 * @throws SQLException
	 *             when the driver class is missing or the connection fails
	 */
	public static Connection open(String driver, String url, String user, String password) throws SQLException {
		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("找不到数据库驱动: " + driver, e);
			}
		}
		return DriverManager.getConnection(url, user, password);
	}
}
