/*
 * Turns a document tree into plain text. writeDocument hands each node of a document's paragraph
 * list, then its shape list, to the recursive writeNode, which prints text and ends every
 * paragraph with a line break. toText runs the same recursion on one node into a String.
 */
package com.obdatix.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class DocTextWriter{
    public DocTextWriter(){
    }

    /**
     * All paragraphs print before any shape, so shape text always follows body text. The writer is
     * flushed and closed at the end, so the caller must not write to it afterwards.
     */
    public void writeDocument(XDoc parent, PrintWriter out)
    throws UnsupportedEncodingException
    {
        DocNode node;
        for(int i = 0; i < parent.paraList.size(); i++){
            node = (DocNode)parent.paraList.get(i);
            writeNode(out, node);
        }
        for(int i = 0; i < parent.shapeList.size(); i++){
            node = (DocNode)parent.shapeList.get(i);
            writeNode(out, node);
        }
        out.flush();
        out.close();
    }

    /**
     * Nodes that are not a Paragraph2, TextElement or Control print nothing. A control prints its
     * own text (ForData.text or LabelElement.value) before its children.
     */
    private static void writeNode(PrintWriter out, DocNode node){
        if(node instanceof Paragraph2){
            Paragraph2 para = (Paragraph2)node;
            for(int i = 0; i < para.children.size(); i++){
                node = (DocNode)para.children.get(i);
                writeNode(out, node);
            }
            out.println();
        }
        else if(node instanceof TextElement){
            out.print(((TextElement)node).getText());
        }
        else if(node instanceof Control){
            if(node instanceof TableCell2){
                // A merged-over cell prints the cell that resolveMerged returns and then stops, so
                // its own children are skipped.
                DocNode refCell = ((TableCell2)node).resolveMerged();
                if(refCell != node){
                    writeNode(out, refCell);
                    return;
                }
            }
            Control ctrl = (Control)node;
            if(node instanceof ForData){
                out.print(((ForData)node).text);
            }
            else if(node instanceof LabelElement){
                out.print(((LabelElement)node).value);
            }
            for(int i = 0; i < ctrl.children.size(); i++){
                node = (DocNode)ctrl.children.get(i);
                writeNode(out, node);
            }
            if(ctrl instanceof EmbedDocShape && ((EmbedDocShape)ctrl).embeddedDoc != null){
                // a sub-document holding its document inline prints it as writeDocument does
                XDoc sub = ((EmbedDocShape)ctrl).embeddedDoc;
                for(int i = 0; i < sub.paraList.size(); i++){
                    writeNode(out, (DocNode)sub.paraList.get(i));
                }
                for(int i = 0; i < sub.shapeList.size(); i++){
                    writeNode(out, (DocNode)sub.shapeList.get(i));
                }
            }
        }
    }
    
    public static String toText(DocNode node){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeNode(pw, node);
        return sw.toString();
    }
}
