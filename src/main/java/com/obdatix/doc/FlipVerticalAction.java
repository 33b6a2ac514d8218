/*
 * Toolbar action that replaces the current path with its vertical mirror via
 * ShapeToolBar.mirrorPath.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class FlipVerticalAction extends ActionBase{
    final ShapeToolBar toolBar;
    FlipVerticalAction(ShapeToolBar toolBar, Object parent) {
        super(parent);
        this.toolBar=toolBar;
    }

    public void actionPerformed(ActionEvent evt) {
        toolBar.applyPath(ShapeToolBar.mirrorPath(toolBar.getValue(), false));
    }
}
