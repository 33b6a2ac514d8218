/*
 * Expands a table cell into a field group and a property group. Fields come from running a
 * DataItem built for the cell, and XML results are resolved through the XML panel. Properties come
 * from a CanvasElement wrapped around the cell, each inserting a reference built from the cell
 * name.
 */
package com.hg.doc.outline;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.obdatix.doc.CanvasElement;
import com.obdatix.doc.TableCell2;
import com.obdatix.doc.DataItem;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.DocUtil;
import com.obdatix.doc.DocEngine;
import com.hg.sql.SqlSession;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.util.ArrayList;

/**
 * XDoc 大纲项目, 代表一个 XDoc 中的一个文档对象
 */
public class TableItem extends BaseItem
{
    public TableCell2 column;

    public TableItem(DocEditor docRef, TableCell2 column)
    {
        super(docRef, column.name);
        this.column = column;
    }

    /**
     * 动态展开该项的子项目
     */
    public ArrayList children() throws HgException
    {
        ArrayList list = new ArrayList();
        ArrayList subList = new ArrayList();

        // A cell with neither SQL text nor a data set skips the field group and gets only
        // properties.
        if (column.sqlText.length() > 0 || column.dataSet.length() > 0)
        {
            ArrayList fields = new ArrayList();

            try
            {
                list.add(new OutlineNode(new ContentMarker("字段", fields)));
                RowSet rows = null;
                SqlSession qp = DocEngine.openConnection(column.doc);
                // DocEngine.rowLimit is static and shared; the finally block puts it back to 0 and
                // closes the session even when the query fails.
                DocEngine.rowLimit = 1;
                try
                {
                    DataItem item = new DataItem(docRef, column);
                    rows = item.queryRows(qp);
                }
                catch (Exception ex)
                {
                    // The failure is thrown again after the finally block runs and reaches the
                    // outer catch, which shows it.
                    throw ex;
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
                // A lone $XPATH column means the first cell holds a path whose columns the XML
                // panel supplies.
                if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH"))
                {
                    String path = (String) rows.getCellValue(0, 0);
                    ArrayList cols = docRef.xmlPanel.getFieldList(path);
                    for (int i = 0; i < cols.size(); i ++)
                    {
                        Field col = (Field) cols.get(i);
                        // Labels drop a leading /@ from attribute columns and the first character
                        // from other columns, so /@id shows as id and /name shows as name; the
                        // path keeps the full column name.
                        if (col.name.startsWith("/@"))
                        {
                            fields.add(new OutlineNode(new FunctionItem(docRef,
                            col.name.substring(2), column.name, col.name)));
                        }
                        else
                        {
                            fields.add(new OutlineNode(new FunctionItem(docRef,
                            col.name.substring(1), column.name, col.name)));
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < rows.fieldSize(); i ++)
                    {
                        Field col = rows.fieldAt(i);
                        fields.add(new OutlineNode(new FunctionItem(docRef,
                                col.name, column.name, col.name)));
                    }
                }
            }
            catch (Exception ex)
            {
                // Query and field errors are shown in a dialog; the fields marker was added first,
                // so it remains with the entries gathered so far.
                ErrorDialog.show(ex);
            }
        }
        subList = new ArrayList();
        // Properties are listed for every cell; their marker is added after the list is filled, so
        // it comes last.
        ArrayList props = docRef.propertyView.getAttributes(new CanvasElement(docRef, column));
        for (int i = 0; i < props.size(); i ++)
        {
            String[] prop = (String[]) props.get(i);
            subList.add(new OutlineNode(
                new ValueItem(prop[1],
                DocUtil.fieldRef(column.name, prop[0], true))));
        }
        list.add(new OutlineNode(new ContentMarker("属性", subList)));

        return list;
    }
}
