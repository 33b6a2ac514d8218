package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action for the OK button; calls confirm on the given dialog.
 */
final class OkAction extends com.hg.swing.ToolAction { final TableEditorDialog dialog;
  OkAction(TableEditorDialog d, String name, ImageIcon icon, Object o) {
    super(name, icon, o);
    this.dialog = d;
  }
  public void actionPerformed(ActionEvent e) {
    dialog.confirm();
  }
}
