package com.hg.swing.tree;

import org.dom4j.Attribute;

/**
 * The user object of an attribute's node in a {@link DocTree}.
 */
public class AttributeUserObject {
  public Attribute attribute;

  public AttributeUserObject(Attribute attribute) {
    this.attribute = attribute;
  }

  public String toString() {
    return "@" + attribute.getName() + " = " + attribute.getValue();
  }
}
