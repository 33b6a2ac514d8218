package com.obdatix.doc;

import com.hg.swing.FieldButtonPanel;

final class CharPickerField extends FieldButtonPanel
{
    final PropertyPanel this$0;

    /**
     * The picker starts from the current font name. A null result leaves the text value unchanged.
     */
    protected void beforeAction()
    {
        String s = CharPickerDialog.pick(this$0.getValue("fontName"));
        if(s != null)
            this$0.setValue("text", s);
    }

    CharPickerField(PropertyPanel propertypanel)
    {
        super();
        this$0 = propertypanel;
    }
}
