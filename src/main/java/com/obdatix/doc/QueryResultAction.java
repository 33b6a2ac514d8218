package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class QueryResultAction extends ActionBase {
    final PropertyPanel this$0;

    QueryResultAction(PropertyPanel propertypanel, Object obj)
    {
        super(obj);
        this$0 = propertypanel;
    }

    /**
     * Shows the query result of the selected element in a record-set dialog, using a connection
     * opened from the element's document. The first matching type wins, and other elements do
     * nothing.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        try
        {
            // Any active edit is stopped before the query runs.
            this$0.designer.stopEditing();
            if(this$0.element instanceof CanvasElement)
            {
                XDoc doc = ((CanvasElement)this$0.element).getDoc();
                if(this$0.element instanceof TableDataSource)
                    RecordSetDialog.showRecordSet(((TableDataSource)this$0.element).query(DocEngine.openConnection(doc)));
                else
                    if(this$0.element instanceof ChartDocument)
                        RecordSetDialog.showRecordSet(((ChartElement)((ChartDocument)this$0.element).element).fetchRowSet(DocEngine.openConnection(doc)));
                    else
                        if(this$0.element instanceof CrossTableView)
                            RecordSetDialog.showRecordSet(((CrossTableView)this$0.element).fetchRows(DocEngine.openConnection(doc)));
                        else
                            if(this$0.element instanceof DataItem)
                                RecordSetDialog.showRecordSet(((DataItem)this$0.element).queryRows(DocEngine.openConnection(doc)));
                            else
                                if(this$0.element instanceof CrossTableShape)
                                    RecordSetDialog.showRecordSet(((ValueProperties)((CrossTableShape)this$0.element).element).getRowSet(DocEngine.openConnection(doc)));
            } else
            if(this$0.element instanceof TableCell2)
                RecordSetDialog.showRecordSet(new DataItem(this$0.designer, (TableCell2)this$0.element).queryRows(DocEngine.openConnection(((TableCell2)this$0.element).doc)));
        }
        catch(HgException hgexception)
        {
            ErrorDialog.show(null, hgexception);
        }
    }
}
