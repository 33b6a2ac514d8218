/*
 * Shows an embedded XDoc as a scaled picture inside a canvas element and hands that document to
 * callers. paintFrame renders the document once, caches the image on the EmbedDocShape and lets
 * the base class paint the frame over it. getDocument keeps the last loaded document per GShape
 * instance and fills the element's param text from the document's parameters.
 */
package com.obdatix.doc;

import com.talvezo.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Canvas element that shows an XDoc, either held inline by the element or loaded from its url.
 */
public class GShape extends CanvasElement
{
public GShape(DocEditor d,EmbedDocShape element)
{
    super(d,element);
}

public GShape(DocEditor d,XDoc doc) {  this(d,new EmbedDocShape(doc)); }

protected CanvasElement createCopy()
{
    // The copy is a new GShape, so its lastUrl and cachedDoc start empty even though the element
    // is cloned.
    return new GShape(frame,(EmbedDocShape) element.clone());
}

protected String getTypeName() { return "xdoc"; }

protected void paintFrame(Graphics g)
{
    EmbedDocShape s = (EmbedDocShape) element;
    BufferedImage renderedImage = null;
    
    // The rendered image is cached on the element. If rendering fails the cache stays null, so the
    // next paint tries again.
    if (s.image == null)
    {
    try
    {
        if (s.embeddedDoc != null)
             renderedImage = DocLoader.toImage(s.embeddedDoc);
        else if (s.url.length() > 0)
        {
            XDoc docx = 
                DocLoader.load(s.url);
            renderedImage = DocLoader.toImage(docx);
        }
        
        s.image = renderedImage;
    }
    catch(Exception x) {}
    }
    else renderedImage = s.image;
    
    if (renderedImage != null)
    {
        Rectangle r = getOutline((Graphics2D) g).getBounds();
        // The child context starts at the outline's top-left corner and is sized to the outline
        // times the editor scale; a 100 by 50 outline at scale 2 gives a 200 by 100 box that
        // drawScaled fills with the image.
        Graphics cg = g.create(r.x,r.y,
                (int) (r.width*frame.getScale()),
                (int) (r.height*frame.getScale()));
        ImageUtil.drawScaled(cg,
                                renderedImage,
                                (int) (r.width*frame.getScale()),
                                (int) (r.height*frame.getScale()));
        cg.dispose();
    }
    
    super.paintFrame(g);
}

private String lastUrl = "";
private XDoc cachedDoc = null;

public XDoc getDocument()
{
    XDoc doc;
    EmbedDocShape e = (EmbedDocShape) element;
    
    // With no url the document is held inline, created on first use and addressed as ":" plus the
    // element name.
    if (e.url.length() == 0)
    {
        if (e.embeddedDoc == null)
            e.embeddedDoc = new XDoc();
        
        e.embeddedDoc.url = ":" + e.name;
        doc = e.embeddedDoc;
    }
    else if (cachedDoc != null && e.url.equals(lastUrl))
    {
        doc = cachedDoc;
    }
    else
    {
        try
        {
        doc = 
            DocLoader.load(e.url);
        
        // Only the paragraph and shape lists are emptied, so params survive; this stripped
        // document is what later calls with the same url get back.
        doc.paraList.clear();
        doc.shapeList.clear();

        cachedDoc = doc;
        lastUrl = e.url;
        }
        catch(Exception x)
        {
            // A failed load is not cached, so the next call with the same url tries again.
            doc = new XDoc();
        }
    }

    // A param string that is already filled is kept. Otherwise parameters w and h give "w=" plus
    // w's encoded value, a newline, then "h=" plus h's encoded value.
    if (((EmbedDocShape) element).param.length() == 0)
    {
        StringBuffer buf = new StringBuffer();

        for (int i=0;i < doc.params.size();++i)
        {
            NamedValue np = 
                (NamedValue) doc.params.get(i);

            if (i > 0) buf.append("\n");

            buf.append(np.name).append("=").
                append(XmlUtil.attEncode(np.value));
        }

        ((EmbedDocShape) element).param = buf.toString();
    }
    
    return doc;
}
}
