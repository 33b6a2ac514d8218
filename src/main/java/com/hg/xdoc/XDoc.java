/*
 * Public face of an engine document: it parses XML into the wrapped document, runs that document
 * with a parameter map, and turns it back into an XML string, a W3C DOM Document or an image of
 * the first page. run leaves this wrapper as it is and returns a new XDoc around the document the
 * engine produces. The protected getDoc and constructor let same-package classes such as XDocIO
 * and XDocBuilder reach the wrapped document.
 */
package com.hg.xdoc;

import com.obdatix.doc.DocEngine;
import com.obdatix.doc.ImageUtil;
import com.obdatix.doc.PrintState;
import com.obdatix.doc.XmlWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.io.DOMWriter;
import org.w3c.dom.Document;

/**
 * Public wrapper around com.obdatix.doc.XDoc; the scale setter writes straight into the wrapped
 * document.
 */
public class XDoc
{
  public static final String VERSION = "8.3.5";
  private com.obdatix.doc.XDoc doc;

  protected com.obdatix.doc.XDoc getDoc()
  {
    return this.doc;
  }

  protected XDoc(com.obdatix.doc.XDoc doc) {
    this.doc = doc;
  }

  public XDoc(String xml)
    throws Exception
  {
    this(XmlWriter.parse(xml));
  }

  public double getScale()
  {
    return this.doc.scale;
  }

  public void setScale(double scale) {
    this.doc.scale = scale;
  }

  public XDoc run(Map params)
    throws Exception
  {
    return new XDoc(
      DocEngine.execute(null,
      getDoc(), params));
  }

  public XDoc run()
    throws Exception
  {
    // Passes a fresh empty map, so callers without parameters need not supply one.
    return run(new HashMap());
  }

  public String toXml()
  {
    return XmlWriter.toXmlString(getDoc());
  }

  public Document toDocument()
    throws Exception
  {
    org.dom4j.Document document = XmlWriter.toDom(getDoc());
    // The engine builds a dom4j tree, and DOMWriter converts it into a W3C document.
    return new DOMWriter().write(document);
  }

  /**
   * Renders only page index 0, sized to the paper at the scale; type 2 is TYPE_INT_ARGB, so unpainted areas
   * stay transparent.
   */
  public BufferedImage toImg() {
    PrintState p = new PrintState(this.doc);
    BufferedImage img = new BufferedImage(
      this.doc.getPaper().getScaledWidth(), 
      this.doc.getPaper().getScaledHeight(), 
      2);
    try {
      Graphics2D g = (Graphics2D)img.getGraphics();
      ImageUtil.applyRenderHints(g);
      p.print(g, null, 0);
    }
    catch (PrinterException e)
    {
      // A printing failure is rethrown as an unchecked exception, so toImg declares no checked
      // exception.
      throw new IllegalStateException("Page rendering failed", e);
    }
    return img;
  }

  public String getName()
  {
    return this.doc.getName();
  }
}
