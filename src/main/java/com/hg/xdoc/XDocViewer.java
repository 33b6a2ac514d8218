/*
 * Swing component that wraps a document viewer and forwards open, save, print, about and the open,
 * save and print enable flags to it. A document can come from an XDoc, an XML string, a path with
 * or without a format, or the viewer's own open action.
 */
package com.hg.xdoc;

import com.obdatix.doc.DocViewer;
import com.hg.swing.ErrorDialog;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JComponent;

public class XDocViewer extends JComponent
{
  private DocViewer view;

  /**
   * The applet may be null; the no-argument constructor passes null for use outside an applet.
   */
  public XDocViewer(JApplet app)
  {
    this.view = new DocViewer(app);
    setLayout(new BorderLayout());
    add(this.view, "Center");
  }

  public XDocViewer() {
    this(null);
  }

  public void open(XDoc doc) {
    this.view.showDocument(doc.getDoc());
  }

  public void openXml(String xml)
  {
    try {
      // XML that cannot be parsed is reported in an error dialog instead of being thrown.
      open(new XDoc(xml));
    } catch (Exception err) {
      ErrorDialog.show(this, err);
    }
  }

  public void open(String path) {
    this.view.open(path);
  }

  public void open(String path, String format) {
    this.view.loadUrl(path, format);
  }

  public void open() {
    this.view.open();
  }

  public void save() {
    this.view.save();
  }

  public void print() {
    this.view.print();
  }

  public boolean isOpenEnable() {
    return this.view.isOpenEnable();
  }

  public void setOpenEnable(boolean enable) {
    this.view.setOpenEnable(enable);
  }

  public boolean isSaveEnable() {
    return this.view.isSaveEnable();
  }

  public void setSaveEnable(boolean enable) {
    this.view.setSaveEnable(enable);
  }

  public boolean isPrintEnable() {
    return this.view.isPrintEnable();
  }

  public void setPrintEnable(boolean enable) {
    this.view.setPrintEnable(enable);
  }

  public void about() {
    this.view.about();
  }
}
