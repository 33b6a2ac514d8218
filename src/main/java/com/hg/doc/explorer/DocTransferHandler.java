package com.hg.doc.explorer;

import com.obdatix.doc.DocClient;
import com.obdatix.doc.DragUtil;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MapTableModel;
import com.hg.swing.MultiTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Copies documents represented by tree nodes or table rows to a different place on the client.
 * Sets a transferable containing the document paths as a path array or a string. Imports the files in local drives and
 * the documents from the client itself.
 *
 */

public class DocTransferHandler extends TransferHandler {
    
    private DocClient owner; // the owner document explorer
    
    public static final DataFlavor dragFlavor = new DataFlavor(DragUtil.class, "rmtDocs");
    
    public DocTransferHandler(DocClient owner) {
        this.owner = owner;
    }
    
    /**
     * Returns the path of the selected tree node, or "" when nothing is selected. Imports use this
     * as their destination prefix, so it follows the selection, not the drop point.
     */
    private String getSelectedPrefix() {
        if (owner.tree.getSelectionPath() != null) {
            FileBrowser docInfo = (FileBrowser) ((DocTreeNode) owner.tree.getSelectionPath().
                    getLastPathComponent()).getUserObject();
            return docInfo.path;
        }
        else
            return "";
    }
    
    /**
     * Returns the paths selected either in the document tree or the file list of the client.
     */
    private String[] getTransferPaths(JComponent c) {
        
        // Stays null when the tree has no selection, so createTransferable returns null and no
        // drag starts.
        String[] paths = null;
        
        if (c instanceof DocTree) {
            TreePath[] sPath = ((DocTree) c).getSelectionPaths();
            if (sPath == null)
                return paths;
            paths = new String[sPath.length];
            for (int i = 0; i < sPath.length; i++) {
                FileBrowser docInfo = (FileBrowser) ((DocTreeNode) sPath[i].getLastPathComponent()).getUserObject();
                paths[i] = docInfo.path;
            }
        }
        else if (c instanceof JTable) {
            // Table rows name the children of the folder selected in the tree. Each path is that
            // folder's path with NAME appended directly and no separator, e.g. "docs/" and "a.txt"
            // give "docs/a.txt".
            FileBrowser docInfo = ((FileBrowser) ((DocTreeNode) 
                    owner.tree.getSelectionPath().getLastPathComponent()).getUserObject());
            JTable t = (JTable) c;
            // Selected view row indexes are used directly as indexes into the model's rows.
            int[] sIndex = t.getSelectedRows();
            List dataList = ((MapTableModel) t.getModel()).rows;
            paths = new String[sIndex.length];
            for (int i = 0; i < sIndex.length; i++) {
                HashMap map = (HashMap) dataList.get(sIndex[i]);
                paths[i] = new StringBuffer(String.valueOf(docInfo.path)).append(map.get("NAME")).toString();
            }
        }
        return paths;
    }
    
    protected Transferable createTransferable(JComponent c) {
        String[] paths = getTransferPaths(c);
        if (paths != null) {
            // Each path is followed by a newline, e.g. {"a", "b"} gives "a\nb\n". This text form
            // is offered alongside the raw path array.
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < paths.length; i++)
                buff.append(paths[i]).append("\n");
            return new MultiTransferable(new Object[] {paths, buff.toString()},
                new DataFlavor[] {dragFlavor, DataFlavor.stringFlavor });
        }
        else
            return null;
    }
    
    /**
     * Only copying is offered, which is why exportDone removes nothing at the source.
     */
    public int getSourceActions(JComponent c) {
        return COPY;
    }
    
    public boolean canImport(JComponent c, DataFlavor flavors[]) {
        for (int i = 0; i < flavors.length; i++) {
            // dragFlavor is matched by reference, so only this static instance is accepted. File
            // lists are matched by MIME type.
            if (flavors[i] == dragFlavor || flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor))
                return true;
        }
        return false;
    }
    
    protected void exportDone(JComponent c, Transferable t, int action) {
    }
    
    /**
     * Every supported flavor present in the transferable is imported. The method returns true even
     * when a copy fails; errors only show a dialog.
     */
    public boolean importData(JComponent c, Transferable t) {
        String newPrefix = getSelectedPrefix(); // prefix for all copied items
        DataFlavor[] flavors = t.getTransferDataFlavors();
        // supported flavors are document paths and java file lists
        for (int i = 0; i < flavors.length; i++) {
            // rmtDocs are copied from or within the client itself
            if (flavors[i] == dragFlavor) {
                String[] items;
                try {
                    items = (String[]) t.getTransferData(flavors[i]);
                    for (int j = 0; j < items.length; j++) {
                        // The first failing copy skips the rest of the items, but the reload below
                        // still runs.
                        owner.connection.copyDir(items[j], newPrefix);
                    }
                }
                catch (Exception ex) {
                    ErrorDialog.show(ex);
                }
                owner.reloadSelected();
            } // file lists are generated by local drives
            else if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
                List fileList;
                try {
                    fileList = (List) t.getTransferData(flavors[i]);
                    for (int j = 0; j < fileList.size(); j++) {
                        importFile((File) fileList.get(j), newPrefix);
                    }
                }
                catch (Exception ex) {
                    ErrorDialog.show(ex);
                }
            owner.reloadSelected();
            }
        }
        return true;
    }
    
    private void importFile(File file, String newPrefix) throws Exception {
        // Anything that is not a plain file is treated as a folder. Prefix "docs" and folder "img"
        // holding "a.png" create "docs/img" and then load "docs/img/a.png".
        if (!file.isFile()) {
            owner.connection.makeDir(new StringBuffer(String.valueOf(newPrefix)).append("/").append(file.getName()).toString());
            File children[] = file.listFiles();
            if (children == null)
                return;
            for (int i = 0; i < children.length; i++)
                importFile(children[i], new StringBuffer(String.valueOf(newPrefix)).append("/").append(file.getName()).toString());
            }
        else {
            // A failed upload is reported and skipped so the remaining files still import. A
            // makeDir failure propagates and ends the whole list.
            FileInputStream in = new FileInputStream(file);
            try {
                owner.loadStream(in, new StringBuffer(String.valueOf(newPrefix)).append("/").append(file.getName()).toString());
            }
            catch (Exception ex) {
                ErrorDialog.show(ex);
            }
            in.close();
        }
    }
}
