/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.vdb), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.vdb;

import com.talvezo.util.HgException;

import java.sql.Connection;

/**
 * Gives a session the JDBC connections it names, and closes them with the session.
 */
public abstract class ConnectionSource {
	public abstract Connection getConnection(String key) throws HgException;

	public abstract void closeConnection();
}
