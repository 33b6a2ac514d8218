/*
 * Renders document tree nodes with the default label and icon, then swaps the icon when the node's
 * item is shared or its name starts with "@". A shared item gets its default icon with the share
 * icon drawn over it, or the share icon alone when the default is not an ImageIcon. The shared
 * check runs first, so a shared "@" item never gets the user icon.
 */
package com.hg.doc.explorer;

import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a node of a document tree, changing the icon if a document is shared
 *
 */

class DocTreeCellRenderer extends DefaultTreeCellRenderer {

    public DocTreeCellRenderer() {
    }

    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

        DefaultTreeCellRenderer comp = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);
        
        if (value instanceof DocTreeNode) {
            DocItem info = (DocItem) ((DocTreeNode) value).getUserObject();
            if (info.isShared()) {
                if (comp.getIcon() instanceof ImageIcon) {
                    Image icon = ((ImageIcon) comp.getIcon()).getImage();
                    // The canvas takes the base icon's size, so any part of the share icon beyond
                    // it is clipped, and a new image is built on every render call.
                    BufferedImage buffImg = new BufferedImage(icon.getWidth(null), icon.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = (Graphics2D) buffImg.getGraphics();
                    g2d.drawImage(icon, null, null);
                    // Drawn second at the same origin, so the share icon sits on top of the base
                    // icon.
                    g2d.drawImage(Resource.getIcon("share").getImage(), null, null);
                    g2d.setColor(Color.blue);
                    comp.setIcon(new ImageIcon(buffImg));
                } else {
                    comp.setIcon(Resource.getIcon("share"));
                        
                }
            }
            else if (info.name.startsWith("@")) {
                comp.setIcon(Resource.getIcon("user"));
            }
        }
        return comp;
    }
    
}
