/*
 * Passes the fixed schema name JAVA and a connection to RamSchemaEditor.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;

public class JavaEntityMgr extends RamSchemaEditor {
    public JavaEntityMgr ( DbConnection conn ) {
        super("JAVA", conn);
    }
}
