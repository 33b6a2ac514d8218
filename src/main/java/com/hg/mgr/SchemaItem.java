/*
 * Tree node for one schema. It shows an empty panel and disables adding. getChildNodes supplies
 * nine child nodes, one per object category, each built with the same manager, this item as owner
 * and the same connection. dropSchema runs a drop statement for this schema and reports the result
 * in a dialog.
 */
package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 模式项
 */
public class SchemaItem extends ObjectNode {

    /**
     * Kept separately from name. dropSchema uses name, not this field.
     */
    protected String schemaName;

    public String description;

    public SchemaItem(VDBMgr manager,
                      String name, String schemaName,
                      DbConnection connection) {
        super(manager, connection, name);
        this.schemaName = schemaName;
        addEnabled = false;
    }

    public JComponent createPanel() throws HgException {
        return new JPanel();
    }

    public ArrayList getChildNodes() throws HgException {
        // A new list of new child objects is built on every call, and the order of the add calls
        // is the order of the list.
        ArrayList nodes = new ArrayList();
        nodes.add(new ExplorerNode( new TablePanel(manager, this, connection)));
        nodes.add(new ExplorerNode( new ViewManager(manager, this, connection)));
        nodes.add(new ExplorerNode( new TriggerPanel(manager, this, connection)));
        nodes.add(new ExplorerNode( new IndexPanel(manager, this, connection)));
        nodes.add(new ExplorerNode( new ProcedurePanel(manager, this, connection)));
        nodes.add(new ExplorerNode( new SynonymListNode(manager, this, connection)));
        nodes.add(new ExplorerNode( new SequencePanel(manager, this, connection)));
        nodes.add(new ExplorerNode( new DictionaryNode(manager, this, connection)));
        nodes.add(new ExplorerNode( new EntityNode(manager, this, connection)));
        return nodes;
    }

    public void dropSchema() {
        // For example, name S gives "drop schema S". Failures are shown in an error dialog instead
        // of being thrown.
        String sql = new StringBuffer("drop schema ").append(name).toString();
        try {
            connection.execute(sql);
            JOptionPane.showMessageDialog(null,
                    new StringBuffer("模式").append(name).append("创建成功").toString());
        } catch (Exception x) {
            ErrorDialog.show(null, x);
        }
    }
}
