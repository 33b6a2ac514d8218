/*
 * A page-list panel for slides that loads its layout document on construction and, when pages are
 * selected, merges the first selected page into the editor.
 */
package com.obdatix.doc;

import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class SlideEditorPanel extends PageListPanel implements MouseListener, KeyListener, MouseMotionListener{
    public SlideEditorPanel(com.obdatix.doc.EditorFrame frame, com.obdatix.doc.DocEditorPane editor){
        super(frame, editor);
        // The slide layouts, resource slide.xdoc next to XDoc; without it the list starts from an empty document.
        try {
            // If getResource returns null, toString throws NullPointerException, and the catch
            // turns that into the empty document too.
            loadDoc(com.obdatix.doc.DocLoader.load(XDoc.class.getResource("slide.xdoc").toString()));
        } catch (Exception e) {
            loadDoc(new XDoc());
        }
    }
    public void mouseDragged(MouseEvent event){
    }
    /**
     * An empty array throws on indices[0]. Null clears the selection without merging or
     * repainting.
     */
    public void setSelection(int[] indices){
        if(indices != null){
            selectedIndices = indices;
            editor.mergeChildren((Element2)pages.get(indices[0]));
            repaint();
        }
        else
            selectedIndices = null;
    }
}
