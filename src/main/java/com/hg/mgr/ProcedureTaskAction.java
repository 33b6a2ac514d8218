/*
 * Toolbar action that, when fired, asks its ProcedurePanel to schedule the selected procedures as
 * tasks through enableSelectedTasks.
 */
package com.hg.mgr;

import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ProcedureTaskAction extends ToolAction {
    final ProcedurePanel panel;
    
    ProcedureTaskAction(ProcedurePanel procedurePanel, String text, ImageIcon icon) {
        super(text, icon);
        this.panel = procedurePanel;
    }
    
    public void actionPerformed(ActionEvent e) {
        panel.enableSelectedTasks();
    }
}
