/*
 * Popup-menu action that refreshes the selected node through DocTree.refresh, the same call the
 * panel's refresh button makes.
 */
package com.hg.doc.outline;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RefreshAction extends ToolAction {
  final DocTree tree;

  RefreshAction(DocTree tree, String text, ImageIcon icon, Object control) {
    super(text, icon, control);
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent event) {
    tree.refresh();
  }
}
