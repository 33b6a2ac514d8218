/*
 * Lists the rows of one dictionary object, read through a dic('schema.name') table expression on
 * the panel's connection; the panel is read-only, with adding, deleting and filtering all turned
 * off in the constructor.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

public class DictionaryPanel extends ObjectNode {
    private SchemaItem schema;
    
    public DictionaryPanel(VDBMgr mgr, SchemaItem schemaItem, String name, DbConnection conn) {
        super(mgr, conn, name, true);
        this.schema = schemaItem;
        addEnabled = false;
        deleteEnabled = false;
        filterable = false;
    }
    
    public RowSet queryRows() throws HgException {
        // The query text is "select * from dic('S.N') " followed by whatever buildWhereClause
        // returns.
        StringBuffer sqlBuffer = new StringBuffer("select * from ");
        sqlBuffer.append(getPrefix()).append(" ");
        sqlBuffer.append(buildWhereClause());
        RowSet view = connection.query(sqlBuffer.toString());
        return view;
    }

    protected String getPrefix() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("dic('");
        // For schema S and object N this gives dic('S.N').
        buffer.append(schema.name).append(".").append(name).append("')");
        return buffer.toString();
    }
    
}
