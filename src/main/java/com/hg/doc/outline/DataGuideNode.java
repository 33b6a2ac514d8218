/*
 * Outline node for the data guide. Each call builds six new children in a fixed order: parameters,
 * content, foreground, background, meta and constants. Each child is wrapped in its own
 * OutlineNode, so nothing is cached between calls.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class DataGuideNode extends BaseItem {
    public DataGuideNode(DocEditor doc) {
        super(doc, "数据向导");
    }

    public ArrayList children() throws HgException {
        ArrayList l = new ArrayList();

        l.add(new OutlineNode(new ParamsNode(docRef)));
        l.add(new OutlineNode(new ContentItem(docRef)));
        l.add(new OutlineNode(new ForegroundItem(docRef)));
        l.add(new OutlineNode(new BackgroundNode(docRef)));
        l.add(new OutlineNode(new MetaItem(docRef)));
        l.add(new OutlineNode(new ConstGroup()));
        return l;
    }
}
