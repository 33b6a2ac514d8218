/*
 * Outline node for one table row, labelled with its one-based number, so index 0 shows as row 1.
 * Each cell becomes one child in order. Content that is itself a TableCell2 becomes a TableItem;
 * any other content becomes an ElementItem over a new CanvasElement.
 */
package com.hg.doc.outline;

import com.obdatix.doc.CanvasElement;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.TableCell2;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class RowNode extends BaseItem {
    public TableCell2[] nodes;

    public RowNode(DocEditor doc, int i, TableCell2[] c) {
        super(doc, new StringBuffer("第").append(i + 1).append("行").toString());
        nodes = c;
    }

    public ArrayList children() throws HgException {
        ArrayList l = new ArrayList();

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getContent() instanceof TableCell2) {
                l.add(new OutlineNode(new TableItem(docRef, (TableCell2) nodes[i].getContent())));
            } else {
                l.add(new OutlineNode(new ElementItem(docRef, new CanvasElement(docRef, nodes[i].getContent()))));
            }
        }

        return l;
    }
}
