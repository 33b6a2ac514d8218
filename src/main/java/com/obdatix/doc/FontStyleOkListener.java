/*
 * OK button listener for the font style popup; a click hands off to the owning field's
 * applySelection, which writes back the chosen styles.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FontStyleOkListener implements ActionListener
{
    final FontStyleField styleField;

    public void actionPerformed(ActionEvent e)
    {
        styleField.applySelection();
    }

    FontStyleOkListener(FontStyleField styleField)
    {
        super();
        this.styleField = styleField;
    }
}
