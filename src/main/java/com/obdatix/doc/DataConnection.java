/*
 * JDBC connection that sends SQL through a client host to a named data source and wraps the
 * returned rows in a ResultSet; the statements and metadata objects it creates are all built
 * around this connection.
 */
package com.obdatix.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.jdbc.AbstractConnection;
import com.hg.jdbc.RowSetResultSet;
import com.talvezo.util.HgException;
import com.talvezo.util.QueryException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* 经由客户端查询数据源的数据库连接
 **/
public class DataConnection extends AbstractConnection {

	private XDocClient host;
	// 数据源名称
	protected String source;

	public DataConnection(XDocClient host, String source) throws SQLException {
		this.host = host;
		this.source = source;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new DbMetaDataWrapper(this);
	}

	public Statement createStatement() throws SQLException {
		return new XDocStatement(this);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) 
		throws SQLException {
		return new XDocStatement(this);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			RowSet rs = null;
			List list = host.query(source, sql);
			for (int i = 0; i < list.size(); i++) {
				Map data = (Map)list.get(i);
				// The first row must carry a comma-separated "$fields$" entry that names the
				// columns, so "id,name" gives two Fields; these build the RowSet's metadata once,
				// and every row, the first included, is then added with its whole map.
				if (i == 0) {
					String fields = (String)data.get("$fields$");
					String[] parts = fields.split(",");
					ArrayList meta = new ArrayList();
					for (int j = 0; j < parts.length; j++) {
						meta.add(new Field(parts[j]));
					}
					rs = new RowSet(meta);
				}
				rs.add().setData(data);
			}
			// An empty result list leaves rs null, so a RowSet with no fields is returned instead.
			if (rs == null) {
				rs = new RowSet();
			}
			return new RowSetResultSet(rs);
		} catch (Exception e) {
			// Any failure, including a first row without "$fields$", is rethrown as a
			// QueryException carrying the message and stack text.
			throw new QueryException(e.getMessage(), HgException.getStackMsg(e));
		}
	}
}
