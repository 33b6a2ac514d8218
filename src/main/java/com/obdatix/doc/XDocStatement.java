package com.obdatix.doc;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.hg.jdbc.BaseStatement;

/**
 * XDocStatement<br>
 * XDoc的JDBC语句<br>
 */
class XDocStatement
    extends BaseStatement {
  public XDocStatement(DataConnection conn) {
    super(conn);
  }

 /**
  * 执行查询
  * @param sql String
  * @throws SQLException
  * @return ResultSet
  */
  public ResultSet executeQuery(String sql) throws SQLException {
    // The query is passed straight to the connection, and its ResultSet is returned unchanged.
    ResultSet rs=connection.executeQuery(sql);
    return rs;
  }
}
