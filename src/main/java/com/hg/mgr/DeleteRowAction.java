/*
 * Toolbar action that removes the query dialog's selected condition rows and shows any HgException
 * in an error dialog instead of passing it on.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class DeleteRowAction extends ActionBase {

  final QueryDialog dialog;

  DeleteRowAction(QueryDialog d, Object arg) {
    super(arg);
    this.dialog = d;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      dialog.deleteSelectedRows();
    } catch (HgException e1) {
      ErrorDialog.show(e1);
    }
  }
}
