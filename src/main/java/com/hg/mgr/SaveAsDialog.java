/*
 * Modal dialog that collects a name and a schema and turns them into the opening of a "create
 * TABLE|VIEW schema.name as" statement. The caller sets the kind and appends the query.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;

/**
 * Save As
 */
public class SaveAsDialog extends SqlStringFormatter {
    public DbConnection connection;
    private String kind;

    /**
     * "VIEW" gets the view title and any other kind the table title; a null kind throws at equals.
     */
    public void setKind(String k) {
        kind = k;
        if ( k.equals("VIEW") )
            setTitle("存为视图");
        else
            setTitle("存为表");
    }
    
    public SaveAsDialog ( DbConnection conn ) throws HgException {
        connection = conn;
        checkInput();
        setModal(true);
    }
    
    /**
     * Runs once from the constructor to build the name field and the schema list read from the
     * connection.
     */
    public void checkInput() throws HgException {
        items.add(new FormField("name", "名称", new InputField()));
        items.add(new FormField("schema", "模式", SchemaPanel.buildSchemaList(connection)));
        getContentPane().add(createTablePanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        this.setSize(380, 140);
        centerOnScreen();
    }
    
    /**
     * Kind TABLE, schema S and name t give "create TABLE S.t as". If setKind was never called,
     * kind appends as "null".
     */
    public String buildSql() {
        StringBuffer sb = new StringBuffer("create ");
        sb.append(this.kind).append(" ");
        sb.append(getValue("schema"));
        sb.append(".").append(this.getValue("name"));
        sb.append(" as");
        return sb.toString();
    }
}
