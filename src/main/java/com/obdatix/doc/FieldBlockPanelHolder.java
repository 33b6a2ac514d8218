package com.obdatix.doc;

import com.hg.swing.FieldButtonPanel;

/**
 * The "text" field of the property panel; its button opens the character picker in the current
 * font and puts the chosen characters into the field.
 */
final class FieldBlockPanelHolder extends FieldButtonPanel
{
    final PropertyPanel panel;

    /**
     * The picker starts from the current font name. A null result leaves the text value unchanged.
     */
    protected void beforeAction()
    {
        String s = CharPickerDialog.pick(panel.getValue("fontName"));
        if(s != null)
            panel.setValue("text", s);
    }

    FieldBlockPanelHolder(PropertyPanel propertypanel)
    {
        super();
        panel = propertypanel;
    }
}
