/*
 * Tree node for an object inside a schema. Adding children is disabled, its label reads name
 * (schema), e.g. orders (s1), and its panel is empty.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SchemaObjectNode extends ObjectNode {
    public String tag;
    public String schemaName;


    public SchemaObjectNode(VDBMgr mgr,String name,String schemaName,DbConnection con){
        super(mgr,con,name,true);
        addEnabled=false;
        this.schemaName=schemaName;
    }

    public String toString(){
        return name+" ("+schemaName+")";
    }

    public JComponent createPanel()throws HgException{
        return new JPanel();
    }

}
