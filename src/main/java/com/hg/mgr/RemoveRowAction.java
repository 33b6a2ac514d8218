/*
 * Button listener that removes the selected rows of a FieldTablePanel, showing any HgException
 * from the removal in an error dialog instead of letting it propagate.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class RemoveRowAction extends ActionBase {
    final FieldTablePanel panel;
    
    RemoveRowAction(FieldTablePanel panel, Object window) {
        super(window);
        this.panel = panel;
    }
    
    public void actionPerformed(ActionEvent e) {
        try {
            panel.removeRows();
        }
        catch (HgException ex) {
            ErrorDialog.show(ex);
        }
    }
}
