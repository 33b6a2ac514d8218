/*
 * Builds the transfer payload when outline tree nodes are dragged or copied. Each selected entry
 * gives one name, and the names are joined with newlines into a single string. A parallel array
 * holds the same names, with a type prefix where one applies. The owning panel decides whether
 * entries give their label or their insertion text, which prefix is used, and whether only plain
 * text is offered.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DragUtil;
import com.hg.swing.MultiTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class DragHandler extends TransferHandler
{
    private OutlinePanel source;

    public DragHandler(OutlinePanel source)
    {
        this.source = source;
    }

    protected Transferable createTransferable(JComponent c)
    {
        DocTree tree = (DocTree) c;

        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null)
        {
            return null;
        }

        String type = source.selectedType();

        String[] names = new String[paths.length];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < paths.length; i++)
        {
            BaseItem obj = (BaseItem) ((OutlineNode) paths[i].getLastPathComponent()).getUserObject();
            if (tree.panel.isNameOrInput())
            {
                names[i] = obj.toString();
            }
            else
            {
                names[i] = obj.text();
                if (names[i] == null)
                {
                    names[i] = obj.toString();
                }
            }
            if (i > 0)
            {
                buffer.append("\n");
            }
            buffer.append(names[i]);
            // The prefix is added after the plain buffer has been filled, so the string flavour
            // never carries it; e.g. with type abc and name A, the array holds abc:A while the
            // string holds A; types txt and name add no prefix.
            if (!type.equals("txt") && !type.equals("name"))
            {
                names[i] = new StringBuffer().append(type).append(":").append(names[i]).toString();
            }
        }
        if (source.isPlainText())
        {
            return new StringSelection(buffer.toString());
        }
        else
        {
            return new MultiTransferable(
                    new Object[]{names, buffer.toString()},
                    new DataFlavor[]{DragUtil.varTreeFlavor, DataFlavor.stringFlavor});
        }
    }

    public int getSourceActions(JComponent c)
    {
        return COPY_OR_MOVE;
    }

}
