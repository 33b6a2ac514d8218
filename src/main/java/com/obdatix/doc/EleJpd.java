/*
 * Prints one page of the document at the "url" attribute into the element's bounds, reusing a
 * single viewer.
 */
package com.obdatix.doc;

import com.hg.jpd.JpdViewer;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

public class EleJpd extends ExtEle {
    private String lastUrl = "";
    private JpdViewer v;

    public void paint(Graphics2D g) {
        String url = getAttribute("url", "");
        int page = 0;
        try {
            // The 1-based attribute becomes 0-based and is clamped at 0; non-numeric input leaves
            // page 0.
            page = Integer.parseInt(getAttribute("page", "1")) - 1;
            if (page < 0) page = 0;
        } catch (Exception e) {
        }

        if (url.length() > 0) {
            if (v == null) v = new JpdViewer();
            // The document is reopened only when the URL changes.
            if (!url.equals(lastUrl)) {
                lastUrl = url;
                v.open(url);
            }
            v.print(g, page, 0, 0, getWidth(), getHeight());
        }
    }
}
