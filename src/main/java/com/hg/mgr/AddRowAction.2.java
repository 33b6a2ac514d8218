package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class AddRowAction extends ActionBase {
    final FieldTablePanel panel;

    AddRowAction(FieldTablePanel panel, Object window) {
        super(window);
        this.panel = panel;
    }

    /**
     * Adds a row to the panel. A failure is shown in an error dialog instead of being thrown.
     */
    public void actionPerformed(ActionEvent arg0) {
        try {
            panel.addRow();
        }
        catch (HgException e) {
            ErrorDialog.show(e);
        }
    }
}
