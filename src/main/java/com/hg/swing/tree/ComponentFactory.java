package com.hg.swing.tree;

/**
 * The owner of a {@link DomTreePanel}, told when the text of a node is edited in place.
 */
public interface ComponentFactory {
  /** Sets the text of the element or attribute selected in tree. */
  void setSelectedText(DocTree tree, String text);
}
