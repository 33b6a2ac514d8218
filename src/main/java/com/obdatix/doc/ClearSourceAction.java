package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;

import java.awt.event.ActionEvent;

final class ClearSourceAction extends ActionBase {
    final PropertyPanel panel;

    ClearSourceAction(PropertyPanel panel, Object source)
    {
        super(source);
        this.panel = panel;
    }

    /**
     * For an image shape, the image data is cleared. For an embedded-document shape with a url,
     * the linked document is loaded inline. The element is refreshed in every case.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(panel.element instanceof XDocShape)
            ((ImageElement)((CanvasElement)panel.element).element).src = "";
        else
            if(panel.element instanceof GShape)
            {
                EmbedDocShape embeddocshape = (EmbedDocShape)((CanvasElement)panel.element).element;
                if(embeddocshape.url.length() > 0)
                    try
                    {
                        embeddocshape.embeddedDoc = DocLoader.load(embeddocshape.url, panel.getValue("format"));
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
        panel.designer.updateElement((CanvasElement)panel.element, true);
    }
}
