package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class AddRowAction extends ActionBase {

  final QueryDialog dialog;
  final FieldTablePanel panel;

  AddRowAction(QueryDialog d, Object arg) {
    super(arg);
    this.dialog = d;
    this.panel = null;
  }

  AddRowAction(FieldTablePanel panel, Object window) {
    super(window);
    this.dialog = null;
    this.panel = panel;
  }

  /**
   * Adds a row to the panel, or else to the dialog. A failure is shown in an error dialog instead
   * of being thrown.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if (panel != null) {
        panel.addRow();
      } else {
        dialog.addRow();
      }
    } catch (HgException e1) {
      ErrorDialog.show(e1);
    }
  }
}
