/*
 * Base tree entry whose text field is both its label and its toString result; subclasses set leaf
 * and override children(), which returns an empty list here.
 */
package com.hg.doc.tree;

import java.util.ArrayList;

public class TreeItem
{
    public String text = "";

    protected boolean leaf = false;

    public TreeItem()
    {
    }

    public TreeItem(String label)
    {
        this.text = label;
    }

    public String toString()
    {
        return text;
    }

    /**
     * 动态展开该项的子项目
     */
    public ArrayList children()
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
}
