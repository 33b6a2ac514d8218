package com.hg.swing.tree;

import org.dom4j.Element;

/**
 * The user object of an element's node in a {@link DocTree}.
 */
public class AttributeNode {
  public Element element;

  public AttributeNode(Element element) {
    this.element = element;
  }

  /** The element name, followed by its text when it has no child elements. */
  public String toString() {
    String text = element.elements().isEmpty() ? element.getTextTrim() : "";
    return text.length() > 0 ? element.getName() + " = " + text : element.getName();
  }
}
