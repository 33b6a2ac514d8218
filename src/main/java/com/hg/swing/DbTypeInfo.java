package com.hg.swing;

/**
 * A preset for a JDBC connection: driver class, URL template and defaults. Shown by name in the
 * connection and schema dialogs, which copy its fields into their form.
 */
public class DbTypeInfo {
  public String name;
  public String driver;
  public String url;
  public String user;
  public String password;
  public String dbschema;
  public String loadtype;

  public DbTypeInfo(String name, String driver, String url, String user, String password) {
    this.name = name;
    this.driver = driver;
    this.url = url;
    this.user = user;
    this.password = password;
    this.dbschema = "";
    this.loadtype = "AUTO";
  }

  /** The presets of the common JDBC drivers, a new array on each call. */
  public static DbTypeInfo[] all() {
    return new DbTypeInfo[] {
        new DbTypeInfo("MySQL", "com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/DBNAME", "root", ""),
        new DbTypeInfo("Oracle", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@localhost:1521:SID", "scott", ""),
        new DbTypeInfo("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://localhost:1433;databaseName=DBNAME", "sa", ""),
        new DbTypeInfo("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/DBNAME", "postgres", ""),
        new DbTypeInfo("DB2", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://localhost:50000/DBNAME", "db2admin", ""),
        new DbTypeInfo("Derby", "org.apache.derby.jdbc.ClientDriver", "jdbc:derby://localhost:1527/DBNAME", "", ""),
        new DbTypeInfo("H2", "org.h2.Driver", "jdbc:h2:~/DBNAME", "sa", ""),
        new DbTypeInfo("SQLite", "org.sqlite.JDBC", "jdbc:sqlite:FILE", "", ""),
        new DbTypeInfo("ODBC", "sun.jdbc.odbc.JdbcOdbcDriver", "jdbc:odbc:DSN", "", "") };
  }

  public String toString() {
    return name;
  }
}
