/*
 * Opens the designer viewer that matches the selected element's type. The checks run in order and
 * the first match wins, so the last branch only handles a CanvasElement not caught by an earlier
 * test. A DataItem is passed on without the CanvasElement cast, and an element of none of these
 * types does nothing.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class LayoutGuideAction extends ActionBase {
    final PropertyPanel panel;

    LayoutGuideAction(PropertyPanel panel, Object source)
    {
        super(source);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(panel.element instanceof CrossTableView)
            panel.designer.getViewer(2).show((CanvasElement)panel.element);
        else
            if(panel.element instanceof GroupRowSource)
                panel.designer.getViewer(1).show((CanvasElement)panel.element);
            else
                if(panel.element instanceof GroupShape)
                    panel.designer.getViewer(3).show((CanvasElement)panel.element);
                else
                    if(panel.element instanceof DataItem)
                        panel.designer.getViewer(4).show((DataItem)panel.element);
                    else
                        if(panel.element instanceof CanvasElement)
                            panel.designer.getViewer(0).show((CanvasElement)panel.element);
    }
}
