/*
 * Lists the document objects of the editor's current view as outline entries, one per object,
 * choosing how by the view's type. For an editor frame it lists the selected item. For a table it
 * lists the cell at the selection origin. Otherwise it lists every floating shape, followed by
 * every shape embedded in a paragraph.
 */
package com.hg.doc.outline;

import com.obdatix.doc.Element2;
import com.obdatix.doc.CanvasElement;
import com.obdatix.doc.CellGrid;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.DocumentView;
import com.obdatix.doc.EditorFrame;
import com.obdatix.doc.TextHolder;
import com.obdatix.doc.Point2;
import com.obdatix.doc.TableEditor;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class ContentItem extends BaseItem
{
    public ContentItem(DocEditor docRef)
    {
        super(docRef, "内容");
    }

    public ArrayList children() throws HgException
    {
        ArrayList list = new ArrayList();

        // The view must be non-null, since the last branch reads its shape lists directly.
        DocumentView panel = docRef.getCurrentPanel();
        if (panel instanceof EditorFrame)
        {
            EditorFrame editor = (EditorFrame) panel;
            // Only the single selected item is listed, not the frame's full contents.
            list.add(new OutlineNode(new ElementItem(docRef, editor.editorPane.selectedItem)));
        }
        else if (panel instanceof TableEditor)
        {
            // A table shows only the cell at the selection origin. An empty cell there, or the
            // placeholder tab (no table) selected, yields no children.
            if (((TableEditor) panel).getSelectedTable() != null)
            {
                CellGrid table = ((TableEditor) panel).getSelectedTable().getModel();
                Point2 sel = table.getSelectionOrigin();
                Element2 box = table.getCell(sel.x, sel.y);
                if (box != null)
                {
                    // The cell content is wrapped by CanvasElement.create before it is listed like
                    // any other shape.
                    list.add(new OutlineNode(new ElementItem(docRef, CanvasElement.create(docRef, box))));
                }
            }
        }
        else
        {
            // Floating shapes are added first, in list order, so they come before embedded shapes
            // in the outline.
            for (int i = 0; i < panel.floatingShapes.size(); i ++)
            {
                CanvasElement shape = (CanvasElement) panel.floatingShapes.get(i);
                list.add(new OutlineNode(new ElementItem(docRef, shape)));
            }

            for (int i = 0; i < panel.paragraphs.size(); i ++)
            {
                TextHolder wrapper = (TextHolder) panel.paragraphs.get(i);
                for (int j = 0; j < wrapper.children.size(); j ++)
                {
                    // Only paragraph children that are CanvasElement instances are listed; other
                    // children are skipped.
                    Object obj = wrapper.children.get(j);
                    if (obj instanceof CanvasElement)
                    {
                        CanvasElement shape = (CanvasElement) obj;
                        list.add(new OutlineNode(new ElementItem(docRef, shape)));
                    }
                }
            }
        }
        return list;
    }
}
