/*
 * Tree model rooted at a DebugVar with an empty path whose first level is loaded at once; a failed
 * load is swallowed, leaving the root with no children.
 */
package com.hg.mgr.debug;

import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class DebugTreeModel extends DefaultTreeModel {

    public DebugTreeModel(DbConnection conn, String sql) throws HgException {
        super(new DebugNode(new DebugVar(conn, "", "调试器", false)));
        DebugNode root = (DebugNode) getRoot();
        try {
            root.load();
        } catch (HgException e) {
        }
    }

}
