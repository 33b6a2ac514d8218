package com.hg.swing.tree;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A node of a {@link DocTree} over a dom4j element ({@link AttributeNode}) or attribute
 * ({@link AttributeUserObject}). An element's children, its attributes then its child elements,
 * are read when first asked for and again on {@link #refreshChildren()}.
 */
public class DocTreeNode extends DefaultMutableTreeNode {
  private boolean loaded;

  public DocTreeNode(Object userObject) {
    super(userObject);
  }

  public boolean isLeaf() {
    if (!(getUserObject() instanceof AttributeNode)) {
      return true;
    }
    Element element = ((AttributeNode) getUserObject()).element;
    return element.attributeCount() == 0 && element.elements().isEmpty();
  }

  public int getChildCount() {
    load();
    return super.getChildCount();
  }

  public TreeNode getChildAt(int index) {
    load();
    return super.getChildAt(index);
  }

  /**
   * Rebuilds the child nodes from the element as it is now. Call updateUI on the tree afterwards.
   */
  public void refreshChildren() {
    loaded = true;
    removeAllChildren();
    if (getUserObject() instanceof AttributeNode) {
      Element element = ((AttributeNode) getUserObject()).element;
      List attrs = element.attributes();
      for (int i = 0; i < attrs.size(); i++) {
        add(new AttributeTreeNode(new AttributeUserObject((Attribute) attrs.get(i))));
      }
      List children = element.elements();
      for (int i = 0; i < children.size(); i++) {
        add(new DocTreeNode(new AttributeNode((Element) children.get(i))));
      }
    }
  }

  private void load() {
    if (!loaded) {
      refreshChildren();
    }
  }

  /** An attribute's node. */
  static class AttributeTreeNode extends DocTreeNode implements RootNode {
    AttributeTreeNode(AttributeUserObject userObject) {
      super(userObject);
    }
  }
}
