/*
 * Action that opens the query designer through the property panel and shows any HgException it
 * raises in an error dialog instead of passing it on.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class QueryDesignAction extends ActionBase {
    final PropertyPanel panel;

    QueryDesignAction(PropertyPanel panel, Object source)
    {
        super(source);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            panel.loadQueryDesigner();
        }
        catch(HgException ex)
        {
            ErrorDialog.show(null, ex);
        }
    }
}
