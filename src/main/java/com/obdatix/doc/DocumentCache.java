/*
 * Maps a document address to a database session by trying a cached session first, then a named
 * data source, then the loader's shared connector, and returns null when none applies.
 */
package com.obdatix.doc;

import com.talvezo.util.DataSource;
import com.talvezo.util.DataSourceManager;
import com.talvezo.util.HgException;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * 文档缓存工具。提供文档缓存的查看功能。
 */
public class DocumentCache {
  private static HashMap cache = new HashMap();

  /**
   * 根据文档URL返回一个数据对象。
   * @param docUrl 文档地址。
   * @return 数据对象。
   */
  public static DbSession open(String docUrl) throws HgException{
    if (cache.containsKey(docUrl)) {
      // An entry under the address that is not a DbSession is passed over.
      if (cache.get(docUrl) instanceof DbSession)
        return (DbSession)cache.get(docUrl);
    }
    // Sessions from a named data source are made anew on each call and are never put in the cache.
    DataSource con = DataSourceManager.getInstance().lookup(docUrl);
    if (con != null) {
      return new DbSession(con.getConnection());
    }
    // The shared connector is used only when it is set and connected; a SQLException here falls
    // through to the null return.
    if (DocLoader.connector != null && DocLoader.connector.isConnected()) {
      try {
        DbSession db = new DbSession(new DataConnection(DocLoader.connector, docUrl), false);
        cache.put(docUrl, db);
        return db;
      } catch (SQLException e) {
        // ignore
      }
      
    }
    return null;
  }

  /**
   * 获取缓存容器。
   * @return 缓存容器。
   */
  public static HashMap getCache() {
    return cache;
  }
}
