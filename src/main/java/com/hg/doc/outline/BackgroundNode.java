/*
 * Outline node for the current panel's back page: its children are whatever an ElementItem
 * wrapping that page reports.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class BackgroundNode extends BaseItem {
    public BackgroundNode(DocEditor doc) {
        super(doc, "背景");
    }

    public ArrayList children() throws HgException {
        ElementItem item = new ElementItem(docRef, docRef.getCurrentPanel().backPage);

        return item.children();
    }
}
