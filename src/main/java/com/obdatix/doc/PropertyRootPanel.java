package com.obdatix.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

final class PropertyRootPanel extends JPanel {
    final PropertyPanel this$0;

    PropertyRootPanel(PropertyPanel propertypanel)
    {
        super();
        this$0 = propertypanel;
    }

    /**
     * After every resize, the current type panel's preferred width is reset to 0 while its
     * preferred height is kept.
     */
    public void setBounds(int i, int j, int k, int l)
    {
        super.setBounds(i, j, k, l);
        if(this$0.typePanels[this$0.currentType] != null)
            this$0.typePanels[this$0.currentType].setPreferredSize(new Dimension(0, this$0.typePanels[this$0.currentType].getPreferredSize().height));
    }
}
