/*
 * A plain stand-in of the maker's database server and its local JDBC driver (a host, not rebuilt):
 * the same in-memory H2 database on this machine as HgDriver, named after INST in jdbc:hg:loc:INST.
 */
package com.hg.jdbc;

/**
 * The driver the database manager loads for a local connection; it is HgDriver.
 */
public class HgLocDriver extends HgDriver {
	static {
		register(new HgLocDriver());
	}
}
