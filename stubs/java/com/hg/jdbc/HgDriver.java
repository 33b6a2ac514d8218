/*
 * A plain stand-in of the maker's database server and its JDBC driver (a host, not rebuilt). Every
 * jdbc:hg: URL form (loc, net, http, nets) opens an in-memory H2 database on this machine named
 * after the URL's INST; there is no network, the host and port only stand in the URL.
 */
package com.hg.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A new database gets the server's catalog, the SYS views of sys.sql. The statements of the
 * database manager that H2 words otherwise are put into H2's form (ADD, REWRITES); the others go
 * to H2 as they are, and what H2 has no counterpart for gets H2's error.
 */
public class HgDriver implements Driver {
	static {
		register(new HgDriver());
	}

	/** A statement of the server (a regular expression) and its H2 form. */
	private static final String[][] REWRITES = {
		{ "(?is)^\\s*alter\\s+session\\s+set\\s+autocommit\\s+(true|false)\\s*$", "SET AUTOCOMMIT $1" },
		{ "(?is)^\\s*(create\\s+schema\\s+\\S+)\\s+type\\s+ram\\s*$", "$1" },
		{ "(?is)^\\s*(drop\\s+schema\\s+\\S+)\\s+fully\\s*$", "$1 CASCADE" },
		{ "(?is)^\\s*(drop\\s+table\\s+\\S+)\\s+fully\\s*$", "$1" },
		{ "(?is)^\\s*(commit|rollback)\\s+(table|schema)\\s+\\S+\\s*$", "$1" },
		// H2 has no schema of a user: the user's comment keeps it, which sys.v_user reads as SCHEMA_NAME
		{ "(?is)^\\s*create\\s+user\\s+(\\S+)\\s+password\\s+(\\S*?)\\s*schema\\s*(\\S*)\\s*$",
				"CREATE USER $1 PASSWORD '$2'; COMMENT ON USER $1 IS '$3'" },
		{ "(?is)^\\s*(alter\\s+user\\s+\\S+\\s+set)\\s+password\\s+(\\S*)\\s*$", "$1 PASSWORD '$2'" },
		{ "(?is)^\\s*alter\\s+user\\s+(\\S+)\\s+set\\s+schema\\s+(\\S*)\\s*$", "COMMENT ON USER $1 IS '$2'" },
		{ "(?is)^\\s*comment\\s+on\\s+(table|view)_column\\s", "COMMENT ON COLUMN " },
		{ "(?is)^\\s*comment\\s+on\\s+key_\\w+\\s+([^\\s.]+)\\.[^\\s.]+\\.(\\S+)\\s", "COMMENT ON CONSTRAINT $1.$2 " },
		{ "(?is)^\\s*alter\\s+system\\s+kill\\s+session\\s+(\\d+)\\s*$", "CALL ABORT_SESSION($1)" },
		{ "(?is)^\\s*(create\\s+view\\s+\\S+)\\s+delay\\s+\\S+\\s+as\\s", "$1 AS " },
		{ "(?is)^\\s*(create\\s+index\\s+([^\\s.]+)\\.\\S+\\s+on)\\s+([^\\s.(]+)\\s*\\(", "$1 $2.$3(" },
		{ "(?is)^\\s*alter\\s+table\\s+(\\S+)\\s+modify\\s+(\\S+)\\s+to\\s+(\\S+)\\s+(.+?)\\s+not\\s+null\\s*$",
				"ALTER TABLE $1 ALTER COLUMN $2 RENAME TO $3; ALTER TABLE $1 ALTER COLUMN $3 SET DATA TYPE $4;"
						+ " ALTER TABLE $1 ALTER COLUMN $3 SET NOT NULL" },
		{ "(?is)^\\s*alter\\s+table\\s+(\\S+)\\s+modify\\s+(\\S+)\\s+to\\s+(\\S+)\\s+(.+?)\\s*$",
				"ALTER TABLE $1 ALTER COLUMN $2 RENAME TO $3; ALTER TABLE $1 ALTER COLUMN $3 SET DATA TYPE $4" },
		{ "(?is)^\\s*(grant|revoke)\\s+role\\s", "$1 " },
		{ "(?is)^\\s*grant\\s+(.+?)\\s+to\\s+(?:user|role)\\s+(\\S+)\\s+on\\s+(schema|table)_name\\s*=\\s*'([^']*)'"
				+ "\\s*$", "GRANT $1 ON $3 $4 TO $2" },
	};

	/** The INSTs opened so far. */
	private static final Set OPENED = Collections.synchronizedSet(new HashSet());

	/** alter table S.T add f4,f5: columns without a type, which get the server's plainest type. */
	private static final Pattern ADD = Pattern.compile(
			"(?is)^\\s*(alter\\s+table\\s+\\S+\\s+add)\\s+(\\w+(\\s*,\\s*\\w+)*)\\s*$");

	static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:hg:");
	}

	/**
	 * INST is the last part of the URL, before the certificate for nets: jdbc:hg:loc:INST,
	 * jdbc:hg:net:@host:port:INST, jdbc:hg:http:@host:port:INST, jdbc:hg:nets:@host:port:INST:cert.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] parts = url.split(":", -1);
		String inst = parts[parts.length - (url.startsWith("jdbc:hg:nets:") ? 2 : 1)];
		// Kept open from the first connection on; setting that again needs an admin user.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + inst
				+ (OPENED.add(inst) ? ";DB_CLOSE_DELAY=-1" : "") + ";NON_KEYWORDS=USER", info);
		if (!connection.getMetaData().getSchemas(null, "SYS").next()) {
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/com/hg/jdbc/sys.sql'");
		}
		return (Connection) toH2(connection, Connection.class);
	}

	static String toH2(String sql) {
		Matcher add = ADD.matcher(sql);
		if (add.matches()) {
			sql = add.group(1) + " (" + add.group(2).replaceAll("\\w+", "$0 VARCHAR") + ")";
		}
		for (int i = 0; i < REWRITES.length; i++) {
			sql = sql.replaceFirst(REWRITES[i][0], REWRITES[i][1]);
		}
		return sql;
	}

	/** target, whose statements (and those of the statements it creates) go through toH2. */
	private static Object toH2(final Object target, Class type) {
		return Proxy.newProxyInstance(HgDriver.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String
						&& method.getName().matches("prepare.*|execute.*|addBatch")) {
					args[0] = toH2((String) args[0]);
				}
				try {
					Object result = method.invoke(target, args);
					return method.getName().equals("createStatement") ? toH2(result, Statement.class) : result;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
