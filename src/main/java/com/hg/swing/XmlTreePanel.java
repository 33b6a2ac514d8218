package com.hg.swing;

import com.hg.swing.tree.DomTreePanel;

import org.dom4j.Document;

/**
 * A read-only tree view of an XML document.
 */
public class XmlTreePanel extends DomTreePanel {
  public void setDocument(Document document) {
    setRoot(document == null ? null : document.getRootElement());
  }
}
