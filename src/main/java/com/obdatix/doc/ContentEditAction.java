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

    /**
     * An embedded-document shape with an empty url holds its document inline; it is created on
     * first use and edited in place. Otherwise the linked document is opened in the panel's
     * format.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(panel.element instanceof GShape)
        {
            EmbedDocShape embeddocshape = (EmbedDocShape)((CanvasElement)panel.element).element;
            // 内嵌文档
            if(embeddocshape.url.length() == 0)
            {
                if(embeddocshape.embeddedDoc == null)
                    embeddocshape.embeddedDoc = new XDoc();
                // The inline document's url is a fixed prefix followed by the shape name.
                embeddocshape.embeddedDoc.url = (new StringBuffer("[\u5B50\u6587\u6863]:")).append(embeddocshape.name).toString();
                panel.designer.editEmbeddedDoc(embeddocshape.embeddedDoc, embeddocshape);
            }
            // 链接外部
            else
            {
                panel.designer.openDocument(embeddocshape.url, panel.getValue("format"));
            }
        } else
        // 表格编辑器
        if(panel.element instanceof ChartDocument)
        {
            ChartElement chartelement = (ChartElement)((ChartDocument)panel.element).element;
            TableEditorDialog.getInstance().setData(chartelement.rowSet);
            // Data is written back only when the editor was accepted. It is stored as row-set XML
            // in both the field value and the attribute.
            if(TableEditorDialog.getInstance().accepted)
            {
                try
                {
                    String s = RowSetXml.toXml(TableEditorDialog.getInstance().getData());
                    panel.setValue("data", s);
                    panel.setAttribute("data", s);
                }
                catch(HgException hgexception)
                {
                    ErrorDialog.show(null, hgexception);
                }
            }
        }
    }
}
