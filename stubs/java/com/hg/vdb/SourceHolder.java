/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.vdb), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.vdb;

/**
 * The connection source of a session, kept in {@link com.hg.sql.SqlSession#connSource}.
 */
public class SourceHolder {
	public ConnectionSource source;
}
