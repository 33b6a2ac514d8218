/*
 * Common base for outline entries: the label is what the tree shows, children() builds child nodes
 * on demand (empty here), isLeaf() reports the leaf flag that subclasses set, and text() may
 * supply insertion text.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class BaseItem
{
    public String label = "";

    protected DbConnection view;

    protected DocEditor docRef;

    protected boolean leaf = false;

    public BaseItem()
    {
    }

    public BaseItem(DocEditor docRef, String label)
    {
        this.docRef = docRef;
        this.label = label;
    }

    public BaseItem(String label)
    {
        this.label = label;
    }

    public String toString()
    {
        return label;
    }

    /**
     * 动态展开该项的子项目
     */
    public ArrayList children() throws HgException
    {
        return new ArrayList();
    }

    /**
     * 是否叶子项目
     */
    public boolean isLeaf()
    {
        return leaf;
    }

    /**
     * 如果返回值不为 null，则直接使用此值
     */
    public String text()
    {
        // Null tells callers such as the drag handler to fall back to the label.
        return null;
    }
}
