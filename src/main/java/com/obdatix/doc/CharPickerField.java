/*
 * Opens a character picker for the panel's current fontName value and stores a non-null result as
 * the text property; a null result changes nothing.
 */
package com.obdatix.doc;

import com.hg.swing.FieldButtonPanel;

final class CharPickerField extends FieldButtonPanel
{
    final PropertyPanel panel;

    protected void beforeAction()
    {
        String s = CharPickerDialog.pick(panel.getValue("fontName"));
        if(s != null)
            panel.setValue("text", s);
    }

    CharPickerField(PropertyPanel panel)
    {
        super();
        this.panel = panel;
    }
}
