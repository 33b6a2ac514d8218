/*
 * Root entry with a fixed label; children() wraps each given item in a DocItem inside a
 * DocTreeNode, so items must hold only DocNode objects or the cast fails.
 */
package com.hg.doc.tree;

import com.obdatix.doc.DocNode;

import java.util.ArrayList;

public class RootItem extends TreeItem
{
    public ArrayList items;

    public RootItem(ArrayList items)
    {
        text = "大纲";
        this.items = items;
    }

    public ArrayList children()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < items.size(); i ++)
        {
            list.add(new DocTreeNode(new DocItem((DocNode) items.get(i))));
        }
        return list;
    }
}
