/*
 * Opens the content editor that fits the selected element. A GShape gets its embedded or linked
 * document. A ChartDocument gets the shared table editor for its row set. Any other element type
 * does nothing.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;
import com.talvezo.util.RowSetXml;

import java.awt.event.ActionEvent;

final class ContentEditAction extends ActionBase {
    final PropertyPanel panel;

    ContentEditAction(PropertyPanel panel, Object source)
    {
        super(source);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(panel.element instanceof GShape)
        {
            EmbedDocShape shape = (EmbedDocShape)((CanvasElement)panel.element).element;
            // 内嵌文档
            if(shape.url.length() == 0)
            {
                if(shape.embeddedDoc == null)
                    shape.embeddedDoc = new XDoc();
                // The embedded document, created on first edit if it is missing, gets a fixed
                // label prefix followed by the shape name as its url.
                shape.embeddedDoc.url = (new StringBuffer("[\u5B50\u6587\u6863]:")).append(shape.name).toString();
                panel.designer.editEmbeddedDoc(shape.embeddedDoc, shape);
            }
            // 链接外部
            else
            {
                panel.designer.openDocument(shape.url, panel.getValue("format"));
            }
        } else
        // 表格编辑器
        if(panel.element instanceof ChartDocument)
        {
            ChartElement chart = (ChartElement)((ChartDocument)panel.element).element;
            TableEditorDialog.getInstance().setData(chart.rowSet);
            // The accepted flag is read right after setData, and only an accepted edit is written
            // back. The rows are serialized to XML and stored under data, both as the field value
            // and as the element attribute. A conversion error is shown without changing either.
            if(TableEditorDialog.getInstance().accepted)
            {
                try
                {
                    String xml = RowSetXml.toXml(TableEditorDialog.getInstance().getData());
                    panel.setValue("data", xml);
                    panel.setAttribute("data", xml);
                }
                catch(HgException ex)
                {
                    ErrorDialog.show(null, ex);
                }
            }
        }
    }
}
