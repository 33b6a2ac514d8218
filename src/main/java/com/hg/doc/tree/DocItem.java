/*
 * Wraps a document node for the outline tree. The label is the node's trimmed name, a node without
 * children is a leaf, and children() wraps each child node in a new DocItem, in order.
 */
package com.hg.doc.tree;

import com.obdatix.doc.DocNode;

import java.util.ArrayList;

/**
 * XDoc 大纲项目, 在运行时确定是否包含子项目
 */
public class DocItem extends TreeItem
{
    public DocNode doc;

    public DocItem(DocNode doc)
    {
        this.doc = doc;
        text = doc.name.toString().trim();
        leaf = doc.children.size() == 0;
    }

    public ArrayList children()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < doc.children.size(); i ++)
        {
            list.add(new DocTreeNode(new DocItem((DocNode) doc.children.get(i))));
        }
        return list;
    }
}
