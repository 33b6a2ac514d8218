/*
 * Outline node for the current panel's document parameters, with one ReferenceItem child per
 * NamedValue in list order. When the document url starts with the sub-document marker, four fixed
 * entries follow: _txt, _xdoc, _width and _height.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.obdatix.doc.NamedValue;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class ParamsNode extends BaseItem {
    public ParamsNode(DocEditor doc) {
        super(doc, "参数");
    }

    @SuppressWarnings("unchecked")
    public ArrayList children() throws HgException {
        ArrayList l = new ArrayList();
        ArrayList p = docRef.getCurrentPanel().createDocument().params;

        for (int i = 0; i < p.size(); i++) {
            NamedValue nv = (NamedValue) p.get(i);

            l.add(new OutlineNode(new ReferenceItem(docRef, nv)));
        }

        // The check is an exact, case-sensitive prefix match, so any other url yields only the
        // parameter entries.
        if (docRef.getCurrentPanel().createDocument().url
                .startsWith("[子文档]:")) {
            l.add(new OutlineNode(new ReferenceItem(docRef,
                    new NamedValue("_txt", "", "文本"))));
            l.add(new OutlineNode(new ReferenceItem(docRef,
                    new NamedValue("_xdoc", "", "XDOC"))));
            l.add(new OutlineNode(new ReferenceItem(docRef,
                    new NamedValue("_width", "", "宽度"))));
            l.add(new OutlineNode(new ReferenceItem(docRef,
                    new NamedValue("_height", "", "高度"))));
        }

        return l;
    }
}
