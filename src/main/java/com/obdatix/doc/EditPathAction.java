/*
 * Toolbar action that edits the current path in a dialog and applies the result only when
 * accepted.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class EditPathAction extends ActionBase {
    final ShapeToolBar toolBar;

    EditPathAction(ShapeToolBar toolBar, Object parent) {
        super(parent);
        this.toolBar = toolBar;
    }

    //编辑图形
    public void actionPerformed(ActionEvent evt) {
        ImageEditorDialog editPathDlg = new ImageEditorDialog();
        editPathDlg.showWithText(toolBar.getValue());
        // Cancelling leaves the toolbar's value untouched.
        if (editPathDlg.accepted) {
            toolBar.applyPath(editPathDlg.getResult());
        }
    }
}
