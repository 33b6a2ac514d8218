package com.obdatix.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FontStyleOkListener implements ActionListener
{
    final FontStyleField this$1;

    /**
     * The OK button of the style popup applies the selected toggles to the field.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        this$1.applySelection();
    }

    FontStyleOkListener(FontStyleField propertypanel$8)
    {
        super();
        this$1 = propertypanel$8;
    }
}
