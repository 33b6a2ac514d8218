package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ToolAction;

/**
 * Forwards to ParamTreePanel.reloadSelected; label, icon and obj pass unchanged to ToolAction.
 */
final class RefreshAction extends ToolAction
{
    final ParamTreePanel panel;
    RefreshAction(ParamTreePanel paramtreepanel, String s, ImageIcon imageicon, Object obj)
    {
        super(s, imageicon, obj);
        this.panel = paramtreepanel;
    }

    public void actionPerformed(ActionEvent event)
    {
        panel.reloadSelected();
    }
}
