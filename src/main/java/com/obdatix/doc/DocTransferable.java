/*
 * Offers a copied document element to clipboard or drag receivers as XML, as an image, as HTML in
 * three forms, or as plain text. Two shared flavor lists are built once, and the constructor picks
 * one of them. getTransferData converts the held element on each request according to the flavor
 * asked for. copyToClipboard sizes the element before placing it on the system clipboard.
 */
package com.obdatix.doc;

import com.talvezo.util.TextUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 报表选区数据传递
 */
public class DocTransferable implements Transferable {

    // 支持的格式
    private static ArrayList flavors = new ArrayList();
    /**
     * Holds the same flavors as flavors, except that the first entry is the text form of the XML
     * flavor; used when the constructor's flag is true.
     */
    private static ArrayList textFlavors = new ArrayList();
    static {
        flavors.add(DragUtil.sRectXmlFlavor);
        flavors.add(DataFlavor.imageFlavor);
        flavors.add(DataFlavor.stringFlavor);
        // If one HTML flavor cannot be created, the ones after it are skipped, so a list may hold
        // only its first three entries.
        try {
            flavors.add(new DataFlavor("text/html;class=java.lang.String"));
            flavors.add(new DataFlavor("text/html;class=java.io.Reader"));
            flavors.add(new DataFlavor("text/html;charset=unicode;class=java.io.InputStream"));
        } catch (ClassNotFoundException e) {
        }
        textFlavors.addAll(flavors);
        textFlavors.set(0, DragUtil.sRectXmlTxtFlavor); // 文本流
    }

    public Element2 doc;
    private ArrayList flavorList;

    public DocTransferable(Element2 doc, boolean flavVar) {
        this.doc = doc;
        flavorList = flavVar ? textFlavors : flavors;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[])flavorList.toArray(new DataFlavor[flavorList.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Reports only the listed flavors as supported. Anything unmatched below, stringFlavor included, gets
        // trimmed plain text.
        return flavorList.contains(flavor);
    }

    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
        try {
            // XML flavors are matched by identity against the DragUtil constants, and the element
            // is then serialized to an XML string.
            if (df == DragUtil.sRectXmlFlavor || df == DragUtil.sRectXmlTxtFlavor) return XmlWriter.toElement(doc).asXML();
            // Requires the element to be a Control; otherwise the cast fails and is reported as an
            // IOException below.
            if (df == DataFlavor.imageFlavor) return Control.toImage((Control)doc);
            // Indexes 3, 4 and 5 are the HTML flavors as a String, a Reader and a UTF-8 byte
            // stream; the size checks cover lists where these were not added.
            if (flavorList.size() > 3 && df.equals(flavorList.get(3))) return HtmlExporter.toHtml(doc);
            if (flavorList.size() > 4 && df.equals(flavorList.get(4))) return new StringReader(HtmlExporter.toHtml(doc));
            if (flavorList.size() > 5 && df.equals(flavorList.get(5))) return new ByteArrayInputStream(HtmlExporter.toHtml(doc).getBytes("utf-8"));
            return TextUtils.trimTrailing(DocTextWriter.toText(doc));
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure is reported to the receiver as an IOException.
            throw (IOException) new IOException(e.toString()).initCause(e);
        }
    }

    /**
     * 选区复制到剪切板
     */
    public static void copyToClipboard(final Element2 copy) {
        // Sizes the element before handing it over, because the transferable keeps this reference
        // and converts it only when a receiver asks.
        copy.autoSize();
        // Always uses the list with the XML flavor and passes no clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new DocTransferable(copy, false), null);
    }
}
