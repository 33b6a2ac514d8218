/*
 * Toolbar action that, when fired, runs the procedures selected in its ProcedurePanel by calling
 * runSelected.
 */
package com.hg.mgr;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ProcedureRunAction extends ToolAction {
    final ProcedurePanel panel;
    
    ProcedureRunAction(ProcedurePanel procedurePanel, String text, ImageIcon icon) {
        super(text, icon);
        this.panel = procedurePanel;
    }
    
    public void actionPerformed(ActionEvent e) {
        panel.runSelected();
    }
}
