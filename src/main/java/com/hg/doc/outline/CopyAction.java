/*
 * Popup-menu action that copies the tree's selection by forwarding to Swing's shared
 * TransferHandler copy action.
 */
package com.hg.doc.outline;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.TransferHandler;

final class CopyAction extends ToolAction {
  final DocTree tree;

  CopyAction(DocTree tree, String text, ImageIcon icon, Object control) {
    super(text, icon, control);
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent event) {
    // A new event is built with the tree as its source because the shared copy action copies from
    // the source component, through that component's transfer handler.
    TransferHandler.getCopyAction().actionPerformed(
            new ActionEvent(tree, ActionEvent.ACTION_PERFORMED,
                    (String) TransferHandler.getCopyAction().getValue(Action.NAME)));
  }
}
