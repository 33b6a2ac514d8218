package com.obdatix.doc;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class LayoutGuideAction extends ActionBase {
    final PropertyPanel this$0;

    LayoutGuideAction(PropertyPanel propertypanel, Object obj)
    {
        super(obj);
        this$0 = propertypanel;
    }

    /**
     * The checks run in this order and the first match wins. CanvasElement gets dialog 0 only when
     * none of the earlier types match, and other elements are ignored.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(this$0.element instanceof CrossTableView)
            this$0.designer.getViewer(2).show((CanvasElement)this$0.element);
        else
            if(this$0.element instanceof GroupRowSource)
                this$0.designer.getViewer(1).show((CanvasElement)this$0.element);
            else
                if(this$0.element instanceof GroupShape)
                    this$0.designer.getViewer(3).show((CanvasElement)this$0.element);
                else
                    if(this$0.element instanceof DataItem)
                        this$0.designer.getViewer(4).show((DataItem)this$0.element);
                    else
                        if(this$0.element instanceof CanvasElement)
                            this$0.designer.getViewer(0).show((CanvasElement)this$0.element);
    }
}
