/*
 * Gives the same children an ElementItem would give for the current view's front page, building a
 * fresh one each time it is expanded.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class ForegroundItem extends BaseItem
{
    public ForegroundItem(DocEditor docRef)
    {
        super(docRef, "前景");
    }

    public ArrayList children() throws HgException
    {
        ElementItem item = new ElementItem(docRef, docRef.getCurrentPanel().frontPage);
        return item.children();
    }
}
