/*
 * Shows a FileTreeModel built from the client and optional document types, with drag enabled, the
 * root hidden, single selection and the cell renderer that marks shared items.
 */
package com.hg.doc.explorer;

import com.obdatix.doc.DocClient;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree showing documents
 *
 */

public class DocTree extends JTree {
    
    public DocTree(DocClient client) {
        this(client, null);
    }

    public DocTree(DocClient client, String[] docTypes) {
        super(new FileTreeModel(client, docTypes));
        setDragEnabled(true);
        setRootVisible(false);
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        // With single selection, the transfer handler's tree selection paths hold at most one
        // entry.
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(selectionModel);
        setCellRenderer(new DocTreeCellRenderer());
    }
    
}
