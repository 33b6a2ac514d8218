/*
 * Checks that JdbcDataSource exposes a DbManager session as a java.sql.Connection. One query's
 * metadata and values are read back through a standard ResultSet, and a statement that is not a
 * query must raise SQLException.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.vdb.DbManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

public class JdbcDataSourceTest {
	@Test
	public void runsQueriesOfTheSessionThroughJdbc() throws Exception {
		Connection conn = new JdbcDataSource(DbManager.getInstance().connect("$ram", "hg", "hg"));
		ResultSet rs = conn.createStatement().executeQuery("select 40 + 2 as answer, 'x' s, null n");
		assertEquals(3, rs.getMetaData().getColumnCount());
		assertEquals("ANSWER", rs.getMetaData().getColumnName(1));
		// The sum of two integer literals is typed BIGINT, and the unquoted alias comes back upper
		// case as ANSWER.
		assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(1));
		assertTrue(rs.next());
		assertEquals(42, rs.getInt("answer"));
		assertEquals("x", rs.getString(2));
		// Reading the null column gives null and sets wasNull, as JDBC requires after reading an
		// SQL NULL.
		assertEquals(null, rs.getObject("N"));
		assertTrue(rs.wasNull());
		assertFalse(rs.next());
		try {
			conn.createStatement().executeQuery("delete from x");
			fail();
		} catch (SQLException e) {
			// only queries are run
		}
	}
}
