/*
 * Toolbar action that replaces the current path with its horizontal mirror via
 * ShapeToolBar.mirrorPath.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class FlipHorizontalAction extends ActionBase {
    final ShapeToolBar toolBar;

    FlipHorizontalAction(ShapeToolBar toolBar, Object parent) {
        super(parent);
        this.toolBar = toolBar;
    }

    //水平镜像

    public void actionPerformed(ActionEvent evt) {
        toolBar.applyPath(ShapeToolBar.mirrorPath(toolBar.getValue(), true));
    }
}
