package com.hg.doc.outline;

import com.obdatix.doc.DesignItem;
import com.obdatix.doc.DesignerWindow;
import com.obdatix.doc.Cell;
import com.talvezo.util.HgException;

import java.util.ArrayList;

/**
 * One table row. Its label counts from one, so index 0 shows as "第1行".
 */
public class RowNode extends BaseItem {
    public Cell[] nodes;

    public RowNode(DesignerWindow doc, int i, Cell[] c) {
        super(doc, new StringBuffer("第").append(i + 1).append("行").toString());
        nodes = c;
    }

    public ArrayList children() throws HgException {
        ArrayList l = new ArrayList();

        for (int i = 0; i < nodes.length; i++) {
            // A cell whose content is itself a Cell becomes a table node. Any other content is
            // wrapped as an element node.
            if (nodes[i].getContent() instanceof Cell) {
                l.add(new OutlineNode(new TableItem(docRef, nodes[i])));
            } else {
                l.add(new OutlineNode(new ElementItem(docRef, new DesignItem(docRef, nodes[i].getContent()))));
            }
        }

        return l;
    }
}
