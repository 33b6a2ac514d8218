/*
 * Toolbar action that forwards each trigger to renameColumn on the table editor dialog passed in
 * at construction.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RenameColumnAction extends com.hg.swing.ToolAction { final TableEditorDialog dialog;
  RenameColumnAction(TableEditorDialog d, String name, ImageIcon icon, Object o) {
    super(name, icon, o);
    this.dialog = d;
  }
  public void actionPerformed(ActionEvent e) {
    dialog.renameColumn();
  }
}
