package com.hg.swing.dialog;

import com.hg.data.Field;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A table or view of a database, as {@link CrossAnalysisDialog} offers it: its schema, its name
 * and its columns, read through the JDBC metadata of the connection.
 */
public class CrossAnalysisParams {
  public String schema;
  public String name;
  private final DbConnection connection;
  private ArrayList fields;

  public CrossAnalysisParams(DbConnection connection, String schema, String name) {
    this.connection = connection;
    this.schema = schema;
    this.name = name;
  }

  /**
   * The tables and views of the connection, system schemas left out, ordered by schema and name.
   */
  public static ArrayList list(DbConnection connection) throws HgException {
    ArrayList result = new ArrayList();
    try {
      ResultSet rs = connection.getConnection().getMetaData().getTables(null, null, "%", null);
      try {
        while (rs.next()) {
          String type = String.valueOf(rs.getString("TABLE_TYPE")).toUpperCase();
          String schema = rs.getString("TABLE_SCHEM");
          if (type.indexOf("SYSTEM") >= 0 || "INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
            continue;
          }
          if (type.indexOf("TABLE") >= 0 || type.indexOf("VIEW") >= 0) {
            result.add(new CrossAnalysisParams(connection, schema, rs.getString("TABLE_NAME")));
          }
        }
      }
      finally {
        rs.close();
      }
    }
    catch (SQLException e) {
      throw new HgException(e);
    }
    return result;
  }

  /** The qualified name, schema.name, or the name alone when there is no schema. */
  public String getTarget() {
    return schema == null || schema.length() == 0 ? name : schema + "." + name;
  }

  /** The columns as {@link Field}s with their java.sql.Types, in table order; read once. */
  public ArrayList getFields() throws HgException {
    if (fields == null) {
      ArrayList list = new ArrayList();
      try {
        DatabaseMetaData meta = connection.getConnection().getMetaData();
        ResultSet rs = meta.getColumns(null, schema, name, "%");
        try {
          while (rs.next()) {
            list.add(new Field(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
          }
        }
        finally {
          rs.close();
        }
      }
      catch (SQLException e) {
        throw new HgException(e);
      }
      fields = list;
    }
    return fields;
  }

  public String toString() {
    return getTarget();
  }
}
