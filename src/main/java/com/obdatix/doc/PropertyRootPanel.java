/*
 * Root panel of the property view. On each resize it keeps the current type panel's preferred
 * height but sets its preferred width to 0, and it skips the step when the slot for the current
 * type is empty.
 */
package com.obdatix.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

final class PropertyRootPanel extends JPanel {
    final PropertyPanel panel;

    PropertyRootPanel(PropertyPanel panel)
    {
        super();
        this.panel = panel;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        if(panel.typePanels[panel.currentType] != null)
            panel.typePanels[panel.currentType].setPreferredSize(new Dimension(0, panel.typePanels[panel.currentType].getPreferredSize().height));
    }
}
