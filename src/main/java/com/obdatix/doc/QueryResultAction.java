/*
 * Runs the query behind the element selected in the property panel and shows the rows it returns
 * in a record-set dialog. actionPerformed first stops the designer's editing. It then chooses the
 * query call by the element's type and opens a connection from that element's document. The
 * connection is closed in the finally block whether the query succeeds or fails, and HgException
 * failures are reported through an error dialog.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

final class QueryResultAction extends ActionBase {
    /**
     * The panel that supplies both the selected element and the designer.
     */
    final PropertyPanel panel;

    QueryResultAction(PropertyPanel panel, Object source)
    {
        super(source);
        this.panel = panel;
    }

    /**
     * Shows the query result of the selected element in a record-set dialog, using a connection
     * opened from the element's document. The first matching type wins, and other elements do
     * nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Declared outside the try so the finally block can close it; it stays null when no type
        // matches or the connection fails to open, and then nothing is closed.
        SqlSession qp = null;
        try
        {
            // Any active edit is stopped before the query runs.
            panel.designer.stopEditing();
            // Canvas elements supply their document through getDoc, while a TableCell2 uses its
            // doc field and is wrapped in a DataItem so that it can be queried.
            if(panel.element instanceof CanvasElement)
            {
                XDoc doc = ((CanvasElement)panel.element).getDoc();
                if(panel.element instanceof TableDataSource)
                    RecordSetDialog.showRecordSet(((TableDataSource)panel.element).query(qp = DocEngine.openConnection(doc)));
                else
                    if(panel.element instanceof ChartDocument)
                        RecordSetDialog.showRecordSet(((ChartElement)((ChartDocument)panel.element).element).fetchRowSet(qp = DocEngine.openConnection(doc)));
                    else
                        if(panel.element instanceof CrossTableView)
                            RecordSetDialog.showRecordSet(((CrossTableView)panel.element).fetchRows(qp = DocEngine.openConnection(doc)));
                        else
                            if(panel.element instanceof DataItem)
                                RecordSetDialog.showRecordSet(((DataItem)panel.element).queryRows(qp = DocEngine.openConnection(doc)));
                            else
                                if(panel.element instanceof CrossTableShape)
                                    RecordSetDialog.showRecordSet(((ValueProperties)((CrossTableShape)panel.element).element).getRowSet(qp = DocEngine.openConnection(doc)));
            } else
            if(panel.element instanceof TableCell2)
                RecordSetDialog.showRecordSet(new DataItem(panel.designer, (TableCell2)panel.element).queryRows(qp = DocEngine.openConnection(((TableCell2)panel.element).doc)));
        }
        catch(HgException ex)
        {
            ErrorDialog.show(null, ex);
        }
        finally
        {
            // Any exception from close is dropped so it cannot escape the action or replace the
            // dialog already shown.
            if(qp != null)
                try
                {
                    qp.close();
                }
                catch(Exception ex)
                {
                }
        }
    }
}
