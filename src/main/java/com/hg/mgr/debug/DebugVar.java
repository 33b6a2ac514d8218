/*
 * One node of the debug tree, holding a comma-separated path of 1-based positions, a label, and
 * current and breakpoint flags; loadChildren asks debug_childexp for the next level.
 */
package com.hg.mgr.debug;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.util.ArrayList;

public class DebugVar {
    private DbConnection conn;

    public String path;

    private String label;

    public boolean current = false;

    public boolean breakpoint = false;

    public DebugVar(DbConnection conn, String path, String label, boolean breakpoint) {
        this.conn = conn;
        this.label = label;
        this.path = path;
        this.breakpoint = breakpoint;
    }

    public String toString() {
        return label;
    }

    public ArrayList loadChildren() throws HgException {
        StringBuffer sql = new StringBuffer("select * from debug_childexp('").append(path).append("')");
        RowSet rs = conn.query(sql.toString());
        ArrayList children = new ArrayList();
        for (int i = 0; i < rs.size(); i++) {
            Row row = rs.get(i);
            // A child's path is the parent path plus its 1-based row number: under the root (path
            // "") the children get "1", "2"; under "2" they get "2,1", "2,2". runDebug subtracts 1
            // from each part to index the tree.
            children.add(new DebugVar(conn,
                    (path.length() > 0 ? path + "," : "") + (i + 1),
                    row.getString("EXP"),
                    NumberParser.parseBoolean(row.get("BREAK"), false)));
        }
        return children;
    }

}
