package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC connection of the database manager. query reads a result into a RowSet; execute runs
 * any statement and keeps its result in lastResult or its update count. Transactions are driven
 * by SQL text, so "alter session set autocommit true|false" also sets what isAutoCommit tells.
 */
public class DbConnection {
  private static final Pattern AUTOCOMMIT = Pattern.compile(
      "\\s*alter\\s+session\\s+set\\s+autocommit\\s+(true|false)\\s*;?\\s*",
      Pattern.CASE_INSENSITIVE);

  private Connection connection;
  private boolean autoCommit;
  private int updateCount = -1;

  /**
   * The rows of the last execute, or null when it gave none.
   */
  public RowSet lastResult;

  public DbConnection(Connection connection) {
    this.connection = connection;
    try {
      autoCommit = connection.getAutoCommit();
    }
    catch (SQLException e) {
      autoCommit = true;
    }
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * Runs a query and returns its rows. Column names are upper-cased and SQL NULL becomes "".
   */
  public RowSet query(String sql) throws HgException {
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      return readResultSet(stmt.executeQuery(sql));
    }
    catch (SQLException e) {
      throw new HgException(e);
    }
    finally {
      close(stmt);
    }
  }

  /**
   * Runs any statement. Afterwards lastResult holds its rows, or null; getUpdateCount gives its
   * count of changed rows, or -1.
   */
  public void execute(String sql) throws HgException {
    lastResult = null;
    updateCount = -1;
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      if (stmt.execute(sql)) {
        lastResult = readResultSet(stmt.getResultSet());
      }
      else {
        updateCount = stmt.getUpdateCount();
      }
    }
    catch (SQLException e) {
      throw new HgException(e);
    }
    finally {
      close(stmt);
    }
    Matcher m = AUTOCOMMIT.matcher(sql);
    if (m.matches()) {
      autoCommit = m.group(1).equalsIgnoreCase("true");
    }
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void close() {
    try {
      connection.close();
    }
    catch (SQLException e) {
    }
  }

  private static RowSet readResultSet(ResultSet rs) throws SQLException, HgException {
    try {
      ArrayList fields = new ArrayList();
      RowSet rows = new RowSet(fields);
      ResultSetMetaData meta = rs.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        String name = meta.getColumnLabel(i);
        fields.add(new Field(name == null ? "NULL" : name.toUpperCase(), meta.getColumnType(i)));
      }
      while (rs.next()) {
        Row row = rows.add();
        for (int i = 1; i <= fields.size(); i++) {
          Object value = rs.getObject(i);
          row.set(i - 1, value == null ? "" : value);
        }
      }
      return rows;
    }
    finally {
      rs.close();
    }
  }

  private static void close(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      }
      catch (SQLException e) {
      }
    }
  }
}
