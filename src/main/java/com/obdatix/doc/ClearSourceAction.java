/*
 * Detaches the selected element from its external source and then refreshes it in the designer.
 * For an XDocShape it empties the image source. For a GShape with a URL it loads the linked
 * document as an embedded copy and clears the link. A GShape with an empty URL is left as it is,
 * but it is still refreshed.
 */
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

    public void actionPerformed(ActionEvent e)
    {
        if(panel.element instanceof XDocShape)
            ((ImageElement)((CanvasElement)panel.element).element).src = "";
        else
            if(panel.element instanceof GShape)
            {
                EmbedDocShape shape = (EmbedDocShape)((CanvasElement)panel.element).element;
                if(shape.url.length() > 0)
                    try
                    {
                        // The load runs before the fields are cleared, so if it fails, url and
                        // format stay intact and only the error is shown.
                        shape.embeddedDoc = DocLoader.load(shape.url, panel.getValue("format"));
                        shape.url = "";
                        shape.format = "";
                    }
                    catch(Exception ex)
                    {
                        ErrorDialog.show(null, ex);
                    }
            }
        panel.designer.updateElement((CanvasElement)panel.element, true);
    }
}
