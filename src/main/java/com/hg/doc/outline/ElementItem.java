/*
 * Expands one document object into grouped outline children. Non-table shapes that contain shapes
 * get a sub-object group, and tables get a row group. Data-bearing objects get a field group,
 * found by running the object's query. Every object then gets a property group last. Field and
 * property entries carry references built from the object's name, and their text() supplies that
 * reference.
 */
package com.hg.doc.outline;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.obdatix.doc.CanvasElement;
import com.obdatix.doc.CrossTableShape;
import com.obdatix.doc.CrossTableView;
import com.obdatix.doc.DataItem;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.DocImporter;
import com.obdatix.doc.TextHolder;
import com.obdatix.doc.GroupRowSource;
import com.obdatix.doc.GroupShape;
import com.obdatix.doc.DocUtil;
import com.obdatix.doc.DocEngine;
import com.obdatix.doc.TableDataSource;
import com.obdatix.doc.TableEditor2;
import com.hg.sql.SqlSession;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.util.ArrayList;

/**
 * XDoc 大纲项目, 代表一个 XDoc 中的一个文档对象
 */
public class ElementItem extends BaseItem
{
    /**
     * The shape being described; its name is the label and the owner name used in field and
     * property references.
     */
    public CanvasElement element;

    public ElementItem(DocEditor docRef, CanvasElement shape)
    {
        super(docRef, shape.getName());
        this.element = shape;
    }

    /**
     * 动态展开该项的子项目
     */
    public ArrayList children() throws HgException
    {
        ArrayList list = new ArrayList();
        ArrayList subList = new ArrayList();
        // Tables skip this group and get a row group below; other shapes get it only when they
        // have at least one floating or embedded shape.
        if (!(element instanceof TableEditor2) &&
                (element.floatingShapes.size() + element.embeddedShapes.size() > 0))
        {
            subList = new ArrayList();
            list.add(new OutlineNode(new ContentMarker("子对象", subList)));

            for (int i = 0; i < element.floatingShapes.size(); i ++)
            {
                CanvasElement shape = (CanvasElement) element.floatingShapes.get(i);
                subList.add(new OutlineNode(new ElementItem(docRef, shape)));
            }
            // After all floating shapes, embedded shapes are collected by walking each paragraph's
            // children and keeping only CanvasElement instances.
            for (int i = 0; i < element.paragraphs.size(); i ++)
            {
                TextHolder wrapper = (TextHolder) element.paragraphs.get(i);
                for (int j = 0; j < wrapper.children.size(); j ++)
                {
                    Object obj = wrapper.children.get(j);
                    if (obj instanceof CanvasElement)
                    {
                        CanvasElement shape = (CanvasElement) obj;
                        subList.add(new OutlineNode(new ElementItem(docRef, shape)));
                    }
                }
            }
        }
        if (element instanceof TableEditor2)
        {
            TableEditor2 table = (TableEditor2) element;

            ArrayList rowList = new ArrayList();
            list.add(new OutlineNode(new ContentMarker("行", rowList)));
            for (int i = 0; i < table.rowHeights.length; i ++)
            {
                // One row entry for each entry in rowHeights, indexed from zero and paired with
                // that row's cell array.
                rowList.add(new OutlineNode(new RowNode(docRef, i, table.cells[i])));
            }
        }
        if ((element instanceof TableDataSource) ||
            (element instanceof GroupShape) ||
            (element instanceof GroupRowSource) ||
            (element instanceof CrossTableView) ||
            (element instanceof DataItem))
        {
            ArrayList fields = new ArrayList();

            try
            {
                list.add(new OutlineNode(new ContentMarker("字段", fields)));
                RowSet rows = null;
                // The document is reloaded into the XML panel with this session before querying.
                SqlSession qp = DocEngine.openConnection(element.getDoc());
                DocImporter.reloadDocument(docRef.xmlPanel, qp);
                // DocEngine.rowLimit is a static shared setting: it is 1 only during the query and
                // is set back to 0 in the finally block, so a failure still restores it.
                DocEngine.rowLimit = 1;
                try
                {
                    if (element instanceof TableDataSource)
                    {
                        rows = ((TableDataSource) element).query(qp);
                    }
                    else if (element instanceof GroupShape)
                    {
                        rows = ((GroupShape) element).queryRows(qp);
                    }
                    else if (element instanceof GroupRowSource)
                    {
                        rows = ((GroupRowSource) element).queryRows(qp);
                    }
                    else if (element instanceof CrossTableView)
                    {
                        rows = ((CrossTableView) element).fetchRows(qp);
                    }
                    else if (element instanceof DataItem)
                    {
                        rows = ((DataItem) element).queryRows(qp);
                    }
                    // A single column named $XPATH marks an XML source: its first cell holds a
                    // path, and the XML panel supplies the real columns; the size check guards the
                    // read of cell (0, 0).
                    if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH"))
                    {
                        String path = (String) rows.getCellValue(0, 0);
                        ArrayList cols = docRef.xmlPanel.getFieldList(path);
                        for (int i = 0; i < cols.size(); i ++)
                        {
                            Field col = (Field) cols.get(i);
                            // Attribute columns starting with @ are labelled without it, so @id
                            // shows as id, while the reference path keeps @id.
                            if (col.name.startsWith("@"))
                            {
                                fields.add(new OutlineNode(new FunctionItem(docRef, col.name.substring(1), element.getName(), col.name)));
                            }
                            else
                            {
                                fields.add(new OutlineNode(new FunctionItem(docRef, col.name, element.getName(), col.name)));
                            }
                        }
                    }
                    else
                    {
                        // Any other result gives one entry per result column, even when no rows
                        // came back.
                        for (int i = 0; i < rows.fieldSize(); i ++)
                        {
                            Field col = rows.fieldAt(i);
                            fields.add(new OutlineNode(new FunctionItem(docRef, col.name, element.getName(), col.name)));
                        }
                    }
                }
                finally
                {
                    try
                    {
                        qp.close();
                    }
                    catch (Exception ex)
                    {
                    }
                    DocEngine.rowLimit = 0;
                }
            }
            catch (Exception ex)
            {
                // Any failure, from opening the session to reading fields, is shown in an error
                // dialog; the fields marker stays in the list with the entries gathered so far.
                ErrorDialog.show(ex);
            }
        }
        else if (element instanceof CrossTableShape)
        {
            // This type is reached only when none of the data types above match, and it gets only
            // a name-reference entry.
            list.add(new OutlineNode(new ValueItem("字段名", DocUtil.fieldRef(element.getName(), "name", true))));
        }
        // The properties marker is added last, whatever the element type.
        subList = new ArrayList();
        list.add(new OutlineNode(new ContentMarker("属性", subList)));

        ArrayList props = docRef.propertyView.getAttributes(element);
        for (int i = 0; i < props.size(); i ++)
        {
            // Each attribute is a pair: the second item is the display label, and the first is the
            // property name used in the reference.
            String[] prop = (String[]) props.get(i);
            subList.add(new OutlineNode(
                new ValueItem(prop[1], DocUtil.fieldRef(element.getName(), prop[0], true))));
        }

        return list;
    }
}
