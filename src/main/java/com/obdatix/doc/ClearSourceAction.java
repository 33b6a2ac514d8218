package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;

import java.awt.event.ActionEvent;

final class ClearSourceAction extends ActionBase {
    final PropertyPanel this$0;

    ClearSourceAction(PropertyPanel propertypanel, Object obj)
    {
        super(obj);
        this$0 = propertypanel;
    }

    /**
     * For an image shape, the image data is cleared. For an embedded-document shape with a url,
     * the linked document is loaded inline. The element is refreshed in every case.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(this$0.element instanceof XDocShape)
            ((ImageElement)((CanvasElement)this$0.element).element).src = "";
        else
            if(this$0.element instanceof GShape)
            {
                EmbedDocShape embeddocshape = (EmbedDocShape)((CanvasElement)this$0.element).element;
                if(embeddocshape.url.length() > 0)
                    try
                    {
                        embeddocshape.embeddedDoc = DocLoader.load(embeddocshape.url, this$0.getValue("format"));
                        // url and format are cleared only after a successful load, so a failure
                        // keeps the link.
                        embeddocshape.url = "";
                        embeddocshape.format = "";
                    }
                    catch(Exception exception)
                    {
                        ErrorDialog.show(null, exception);
                    }
            }
        this$0.designer.updateElement((CanvasElement)this$0.element, true);
    }
}
