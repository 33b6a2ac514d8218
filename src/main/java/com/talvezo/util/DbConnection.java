package com.talvezo.util;

/**
 * A named JDBC connection definition of a document (XDoc.connMap), shown in the designer's
 * tree by its name.
 */
public class DbConnection {
	public String name;
	public String driver;
	public String url;
	public String user;
	public String password;
	/** Pool sizes. */
	public int minConn, maxConn;

	public DbConnection(String name, String driver, String url, String user, String password, int minConn, int maxConn) {
		this.name = name;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.minConn = minConn;
		this.maxConn = maxConn;
	}

	public String toString() {
		return name;
	}
}
