/*
 * Tests DbConnection over an H2 in-memory database, opened with table t before each test and
 * closed after it. Updates report their count, queries come back as RowSets, and SQL failures
 * surface as HgException.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DbConnectionTest {
  private DbConnection db;

  @Before
  public void open() throws Exception {
    db = new DbConnection(DriverManager.getConnection("jdbc:h2:mem:dbconn", "sa", ""));
    db.execute("create table t (id int, name varchar(20))");
  }

  @After
  public void close() {
    db.close();
  }

  @Test
  public void runsUpdatesAndQueries() throws Exception {
    db.execute("insert into t values (1, 'a'), (2, null)");
    // After an update, lastResult stays null; after a query run through execute, the update count
    // is -1 and the rows go to lastResult instead.
    assertEquals(2, db.getUpdateCount());
    assertNull(db.lastResult);

    RowSet rs = db.query("select id, name from t order by id");
    assertEquals(2, rs.size());
    assertEquals("ID", rs.fieldAt(0).name);
    assertEquals("a", rs.getCellValue(0, 1));
    // The SQL NULL in the name column reads back from getCellValue as an empty string.
    assertEquals("", rs.getCellValue(1, 1));

    db.execute("select count(*) as n from t");
    assertEquals(-1, db.getUpdateCount());
    assertEquals(1, db.lastResult.size());
    assertEquals("N", db.lastResult.fieldAt(0).name);
  }

  @Test
  public void reportsSqlErrors() {
    try {
      db.query("select * from missing");
      fail();
    }
    catch (HgException e) {
      // The HgException keeps the driver's SQLException as its cause.
      assertEquals(true, e.getCause() instanceof java.sql.SQLException);
    }
  }
}
