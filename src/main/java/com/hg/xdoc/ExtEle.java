/*
 * Exposes an engine element's position, padded size, line and fill style and string attributes to
 * extension code, and forwards stroke setup, linked text and page-token expansion to that element.
 * setEle must be called before any other method, because each one reads the element field
 * directly. paint, getShape and getPreferredSize do nothing here, or return null or a zero size.
 */
package com.hg.xdoc;

import com.obdatix.doc.DocEngine;
import com.obdatix.doc.ExtEleElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class ExtEle
{
  private ExtEleElement element;

  public void setEle(ExtEleElement element) {
    this.element = element;
  }

  public int getTop() {
    return element.y;
  }

  public int getLeft() {
    return element.x;
  }

  /**
   * The padding is taken off both sides: width 100 with padding 5 gives 90.
   */
  public int getWidth() {
    return element.width - 2 * element.padding;
  }

  /**
   * Uses the same inset as getWidth: height 50 with padding 5 gives 40.
   */
  public int getHeight() {
    return element.height - 2 * element.padding;
  }

  public Color getColor() {
    return element.lineColor;
  }

  public double getWeight() {
    return element.lineWidth;
  }

  public String getDashStyle() {
    return element.dashStyle;
  }

  public Color getFillColor() {
    return element.fillColor;
  }

  public String getAttribute(String key) {
    return getAttribute(key, "");
  }

  public String getAttribute(String key, String defaultValue) {
    // The cast assumes any stored attribute is a String; a missing key yields null and so the
    // default.
    String value = (String)element.getAttribute(key);
    return value != null ? value : defaultValue;
  }

  public void paint(Graphics2D g) {
  }

  public Shape getShape(Graphics2D g) {
    return null;
  }

  public Dimension getPreferredSize()
  {
    return new Dimension(0, 0);
  }

  public String printEval(String p)
  {
    return DocEngine.expandPageTokens(p, element.doc);
  }

  public void setStroke(Graphics2D g) {
    element.applyStroke(g);
  }

  public void addHref(Graphics2D g, Rectangle2D bounds, String href)
  {
    element.printText(g, bounds, href);
  }
}
