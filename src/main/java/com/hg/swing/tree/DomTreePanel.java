package com.hg.swing.tree;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

/**
 * A scrolled {@link DocTree} over a dom4j element. While the tree is enabled, the text of a node
 * can be edited in place; the new text goes to {@link #owner}.
 */
public class DomTreePanel extends JPanel {
  /** Added straight into a JScrollPane in this panel: callers walk up the parents from it. */
  public DocTree tree;

  public ComponentFactory owner;

  public DomTreePanel() {
    super(new BorderLayout());
    tree = new DocTree();
    tree.setModel(new DefaultTreeModel(null) {
      public void valueForPathChanged(TreePath path, Object newValue) {
        if (owner != null) {
          owner.setSelectedText(tree, String.valueOf(newValue));
        }
        nodeChanged((DocTreeNode) path.getLastPathComponent());
      }
    });
    DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField()) {
      public Component getTreeCellEditorComponent(JTree t, Object value, boolean selected,
          boolean expanded, boolean leaf, int row) {
        Component c = super.getTreeCellEditorComponent(t, value, selected, expanded, leaf, row);
        ((JTextField) c).setText(textOf(value));
        return c;
      }
    };
    tree.setCellEditor(new DefaultTreeCellEditor(tree, (DefaultTreeCellRenderer) tree.getCellRenderer(), textEditor));
    add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  /** Shows root and what is under it, or an empty tree for null. */
  public void setRoot(Element root) {
    ((DefaultTreeModel) tree.getModel()).setRoot(root == null ? null : new DocTreeNode(new AttributeNode(root)));
  }

  /** Allows editing the text of nodes in place, or not. */
  public void setTreeEnabled(boolean enabled) {
    tree.setEditable(enabled);
  }

  private static String textOf(Object node) {
    Object user = node instanceof DocTreeNode ? ((DocTreeNode) node).getUserObject() : null;
    if (user instanceof AttributeNode) {
      return ((AttributeNode) user).element.getText();
    }
    if (user instanceof AttributeUserObject) {
      return ((AttributeUserObject) user).attribute.getValue();
    }
    return String.valueOf(node);
  }
}
