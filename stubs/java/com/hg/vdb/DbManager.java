/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.vdb), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.vdb;

import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

/**
 * Opens sessions of the engine. The only database is the in-memory one, "$ram".
 */
public class DbManager {
	private static final DbManager INSTANCE = new DbManager();

	private DbManager() {
	}

	public static DbManager getInstance() {
		return INSTANCE;
	}

	/**
	 * A new session of the database db ("$ram", in any case).
	 *
	 * @throws HgException for any other database
	 */
	public SqlSession connect(String db, String user, String password) throws HgException {
		if (!"$ram".equalsIgnoreCase(db)) {
			throw new HgException("no database " + db + " (only $ram is available)");
		}
		return new SqlSession();
	}
}
