/*
 * Lists open connections from sys.v_connection sorted by conn_id. Deleting a row kills that
 * session with alter system kill session, and the column list is read from the view's own column
 * metadata.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionMgr extends ObjectNode {

    public SessionMgr(VDBMgr vdb, DbConnection conn) {
        super(vdb, conn, "连接", true);
        // Clears the inherited addEnabled and filterable flags for this node.
        addEnabled = false;
        filterable = false;
    }

    public RowSet queryRows() throws HgException {
        StringBuffer sql = new StringBuffer(
                "select * from sys.v_connection");
        sql.append(buildWhereClause());
        sql.append(" order by conn_id");
        return connection.query(sql.toString());
    }

    /**
     * For a row with CONN_ID 12 this runs "alter system kill session 12".
     */
    public void deleteRow(Row row) throws HgException {
        connection.execute("alter system kill session "
                + row.getString("CONN_ID"));
    }

    public HashMap getDefaultValues() {
        HashMap defaultValues = new HashMap();
        defaultValues.put("CONN_ID", "连接ID");
        defaultValues.put("CONN_USER", "用户");
        defaultValues.put("CONN_IP", "用户IP");
        defaultValues.put("CONN_TIME", "连接时间");
        defaultValues.put("DATABASE", "数据库");
        defaultValues.put("AUTOCOMMIT", "自动提交");
        return defaultValues;
    }

    protected String getPrefix() {
        return "sys.v_connection";
    }

    /**
     * Each row of sys.v_view_column for V_CONNECTION becomes a Field with its name and numeric
     * data type, in query order, so the list follows the view's definition.
     */
    public ArrayList getColumnNames() throws HgException {
        StringBuffer sql = new StringBuffer(
                "select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_CONNECTION'");
        RowSet rs = connection.query(sql.toString());
        ArrayList result = new ArrayList();
        for (int i = 0; i < rs.size(); i++) {
            Row row = rs.get(i);
            result.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
        }
        return result;
    }
}
