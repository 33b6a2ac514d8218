package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;
import com.talvezo.util.RowSetXml;

import java.awt.event.ActionEvent;

final class ContentEditAction extends ActionBase {
    final PropertyPanel this$0;

    ContentEditAction(PropertyPanel propertypanel, Object obj)
    {
        super(obj);
        this$0 = propertypanel;
    }

    /**
     * An embedded-document shape with an empty url holds its document inline; it is created on
     * first use and edited in place. Otherwise the linked document is opened in the panel's
     * format.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        if(this$0.element instanceof GShape)
        {
            EmbedDocShape embeddocshape = (EmbedDocShape)((CanvasElement)this$0.element).element;
            // 内嵌文档
            if(embeddocshape.url.length() == 0)
            {
                if(embeddocshape.embeddedDoc == null)
                    embeddocshape.embeddedDoc = new XDoc();
                // The inline document's url is a fixed prefix followed by the shape name.
                embeddocshape.embeddedDoc.url = (new StringBuffer("[\u5B50\u6587\u6863]:")).append(embeddocshape.name).toString();
                this$0.designer.editEmbeddedDoc(embeddocshape.embeddedDoc, embeddocshape);
            }
            // 链接外部
            else
            {
                this$0.designer.openDocument(embeddocshape.url, this$0.getValue("format"));
            }
        } else
        // 表格编辑器
        if(this$0.element instanceof ChartDocument)
        {
            ChartElement chartelement = (ChartElement)((ChartDocument)this$0.element).element;
            TableEditorDialog.getInstance().setData(chartelement.rowSet);
            // Data is written back only when the editor was accepted. It is stored as row-set XML
            // in both the field value and the attribute.
            if(TableEditorDialog.getInstance().accepted)
            {
                try
                {
                    String s = RowSetXml.toXml(TableEditorDialog.getInstance().getData());
                    this$0.setValue("data", s);
                    this$0.setAttribute("data", s);
                }
                catch(HgException hgexception)
                {
                    ErrorDialog.show(null, hgexception);
                }
            }
        }
    }
}
