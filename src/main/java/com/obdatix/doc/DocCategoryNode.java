/*
 * A Swing tree node for one document category ("params", "dbconns" or "rowsets"). The key is also
 * the node's user object. It lists the category's items lazily and opens the dialogs that create
 * or edit them. The constructor adds an empty placeholder child, ensureLoaded swaps it for real
 * children on first use, and reloadChildren rebuilds them on demand. commitNew and editItem reuse
 * one dialog per category, reject names already taken with a message box, write accepted results
 * into the document's collections and then call owner.refreshData.
 */
package com.obdatix.doc;

import com.talvezo.util.DbConnection;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class DocCategoryNode extends DefaultMutableTreeNode {
    /**
     * Set by ensureLoaded only; calling reloadChildren directly leaves it unchanged.
     */
    private boolean loaded = false;

    private XDoc doc;
    public String key;
    private DocEditor owner;

    private ParamDialog paramDialog;
    ConnectionDialog dbConnDialog;
    DataSetChooser rowSetDialog;

    public DocCategoryNode(DocEditor owner, XDoc doc, String key) {
        super(key);
        this.owner = owner;
        this.key = key;
        this.doc = doc;
        // A DefaultMutableTreeNode without children is a leaf, so this empty child lets the tree
        // show an expand handle before anything is loaded.
        add(new DefaultMutableTreeNode());
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads only on the first call; later items appear only through an explicit reloadChildren.
     */
    public void ensureLoaded() throws HgException {
        if (!loaded) {
            reloadChildren();
            loaded = true;
        }
    }

    public void reloadChildren() throws HgException {
        String category = (String) getUserObject();
        // Clearing first means repeated calls never duplicate entries; a key other than the three
        // known ones ends with no children.
        removeAllChildren();
        if (category.equals("params")) {
            // Parameters come from a document freshly created by the owner's current panel,
            // whereas connections and rowsets below read doc's own maps.
            ArrayList vt = owner.getCurrentPanel().createDocument().params;
            for (int i = 0; i < vt.size(); i++) {
                NamedValue f = (NamedValue) vt.get(i);
                add(new DefaultMutableTreeNode(f));
            }
        } else if (category.equals("dbconns")) {
            for (Iterator it = doc.connMap.keySet().iterator();
                it.hasNext(); ) {
                add(new DefaultMutableTreeNode(doc.connMap.get(it.next())));
            }
        } else if (category.equals("rowsets")) {
            for (Iterator it = doc.rowSetMap.keySet().iterator();
                it.hasNext(); ) {
                add(new DefaultMutableTreeNode(doc.rowSetMap.get(it.next())));
            }
        }
    }

    public String toString() {
        String category = (String) getUserObject();
        String ret = "";
        if (category.equals("params")) {
            ret = "参数";
        } else if (category.equals("dbconns")) {
            ret = "数据库连接";
        } else if (category.equals("rowsets")) {
            ret = "数据集";
        }
        return ret;
    }

    /**
     * Each getter builds its dialog once, placed relative to the owner's data panel, and then
     * hands back the same instance, so fields such as accepted carry over between uses.
     */
    public ParamDialog getParamDialog() {
        if (paramDialog == null) {
            paramDialog = new ParamDialog(owner);
            paramDialog.setLocationRelativeTo(owner.dataPanel);
        }
        return paramDialog;
    }

    public ConnectionDialog getDbConnDialog() {
        if (dbConnDialog == null) {
            dbConnDialog = new ConnectionDialog(owner);
            dbConnDialog.setLocationRelativeTo(owner.dataPanel);
        }
        return dbConnDialog;
    }

    public DataSetChooser getRowSetDialog() {
        if (rowSetDialog == null) {
            rowSetDialog = new DataSetChooser(owner);
            rowSetDialog.setLocationRelativeTo(owner.dataPanel);
        }
        return rowSetDialog;
    }

    public void commitNew() {
        String category = (String) getUserObject();
        if (category.equals("params")) {
            // next forces the first pass; afterwards the loop repeats only while the dialog's
            // saved flag is set, so several parameters can be added in a row. getParamDialog
            // inside the loop creates paramDialog before saved is first read.
            boolean next = true;
            while (next || paramDialog.saved) {
                next = false;
                getParamDialog().showCreateMode();
                if (paramDialog.accepted) {
                    boolean found = false;
                    // A name match shows the message and skips the add, but the loop still goes on
                    // while saved is set.
                    for (int i = 0; i < doc.params.size(); i++) {
                        if (((NamedValue) doc.params.get(i)).name
                                .equals(paramDialog.
                                        paramDef.name)) {
                            JOptionPane.showMessageDialog(null,
                                    "参数" +
                                    paramDialog.paramDef.
                                                name + "已经存在");
                            found = true;
                        }
                    }
                    if (!found) {
                        doc.params.add(paramDialog.paramDef);
                        owner.refreshData();
                    }
                }
            }
        } else if (category.equals("dbconns")) {
            getDbConnDialog().showCreate();
            if (dbConnDialog.accepted) {
                if (doc.connMap.get(dbConnDialog.connection.
                                    name) != null) {
                    JOptionPane.showMessageDialog(null, "数据库连接" +
                            dbConnDialog.connection.name +
                            "已经存在");
                } else {
                    // Connections are keyed by name, which editItem relies on when it moves an
                    // entry after a rename.
                    doc.connMap.put(dbConnDialog.connection.
                                    name, dbConnDialog.connection);
                    owner.refreshData();
                }
            }
        } else if (category.equals("rowsets")) {
            getRowSetDialog().showCreate(doc);

            if (rowSetDialog.accepted) {
                if (doc.rowSetMap.get(rowSetDialog.rowSet.
                                      title) != null) {
                    JOptionPane.showMessageDialog(null, "数据集" +
                            rowSetDialog.rowSet.
                            title +
                            "已经存在");
                } else {
                    doc.rowSetMap.put(rowSetDialog.rowSet.title,
                                      rowSetDialog.rowSet);
                    owner.refreshData();
                }
            }
        }
    }


    public void editItem(Object obj) {
        if (obj instanceof NamedValue) {
            // The old name is taken before the dialog runs because the dialog edits this same
            // NamedValue in place.
            String oldname = ((NamedValue) obj).name;
            getParamDialog().paramDef = (NamedValue) obj;
            getParamDialog().showEditMode();
            if (!oldname.equals(paramDialog.paramDef.name)) {
                for (int i = 0; i < doc.params.size(); i++) {
                    // The edited parameter itself is skipped, so only another parameter with the
                    // new name counts as a clash; then the old name is written back and nothing
                    // else changes.
                    if (!doc.params.get(i).equals(paramDialog.paramDef)) {
                        if (((NamedValue) doc.params.get(i)).
                            name.equals(paramDialog.paramDef.
                                        name)) {
                            paramDialog.paramDef.name = oldname;
                            JOptionPane.showMessageDialog(null,
                                    "参数" +
                                    paramDialog.paramDef.
                                                name + "已经存在,保留原名称");
                            return;
                        }
                    }
                }
                // Parameters pass 0 as the last argument here, rowsets 1 and connections 2.
                owner.getCurrentPanel().renameReference(oldname, paramDialog.paramDef.name, 0);
            }
            owner.refreshData();
        } else if (obj instanceof DbConnection) {
            getDbConnDialog().connection = (DbConnection) obj;
            String oldConnName = getDbConnDialog().connection.name;
            getDbConnDialog().showEdit();
            if (!oldConnName.equals(getDbConnDialog().connection.name)) {
                if (doc.connMap.get(getDbConnDialog().connection.name) != null) {
                    JOptionPane.showMessageDialog(null, "数据库连接" +
                            getDbConnDialog().connection.name +
                            "已经存在,保留原名称");
                    getDbConnDialog().connection.name = oldConnName;
                    return;
                }
                // Removing the old key before putting the new one keeps the connection from
                // staying listed under both names.
                doc.connMap.remove(oldConnName);
                doc.connMap.put(getDbConnDialog().connection.name, getDbConnDialog().connection);
            }
            if (!oldConnName.equals(getDbConnDialog().connection.name)) {
                owner.getCurrentPanel().renameReference(oldConnName,
                                                     getDbConnDialog().
                                                     connection.name, 2);
            }
            owner.refreshData();
        } else if (obj instanceof CachedQuery) {
            getRowSetDialog().rowSet = (CachedQuery) obj;
            String oldTitle = getRowSetDialog().rowSet.title;
            getRowSetDialog().showEdit();
            if (!oldTitle.equals(getRowSetDialog().rowSet.title)) {
                if (doc.rowSetMap.get(getRowSetDialog().rowSet.title) != null) {
                    JOptionPane.showMessageDialog(null, "数据集" +
                            getRowSetDialog().rowSet.title +
                            "已经存在,保留原名称");
                    getRowSetDialog().rowSet.title = oldTitle;
                    return;
                }
                doc.rowSetMap.remove(oldTitle);
                doc.rowSetMap.put(getRowSetDialog().rowSet.title, getRowSetDialog().rowSet);
                owner.getCurrentPanel().renameReference(oldTitle,
                                                     getRowSetDialog().rowSet.
                                                     title, 1);
            }
            owner.refreshData();
        }
    }

}
