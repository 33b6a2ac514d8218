package com.obdatix.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ToolAction;

/**
 * Forwards to ParamTreePanel.reloadSelected (label, icon and obj pass unchanged to ToolAction), or
 * for the client to DocClient.reloadSelected (bound to F5 and the tree toolbar).
 */
final class RefreshAction extends ToolAction
{
    final ParamTreePanel panel;
    final DocClient client;
    RefreshAction(ParamTreePanel paramtreepanel, String s, ImageIcon imageicon, Object obj)
    {
        super(s, imageicon, obj);
        this.panel = paramtreepanel;
        this.client = null;
    }

    RefreshAction(DocClient client, String name, ImageIcon icon)
    {
        super(name, icon);
        this.panel = null;
        this.client = client;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (client != null) {
            client.reloadSelected();
            return;
        }
        panel.reloadSelected();
    }
}
