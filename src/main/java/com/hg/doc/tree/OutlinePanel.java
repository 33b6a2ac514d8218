/*
 * Panel with a toolbar above a scrolling outline tree; setDoc replaces the tree's model with one
 * built from the document's top-level nodes and then expands its rows.
 */
package com.hg.doc.tree;

import com.obdatix.doc.DocNode;
import com.obdatix.doc.XDoc;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

/**
 * XDoc 大纲面板
 */
public class OutlinePanel extends JPanel
{
    /**
     * 工具条
     */
    public JToolBar toolBar = new JToolBar("大纲");

    /**
     * 树
     */
    public JTree tree;

    public XDoc doc;

    public OutlinePanel()
    {
        super(new BorderLayout());

        toolBar.setRollover(true);
        add(toolBar, BorderLayout.NORTH);

        // The tree starts with a model over an empty list until setDoc is called.
        tree = new JTree(new OutlineModel(new ArrayList()));

        JScrollPane scroll = new JScrollPane(tree);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * 设置要显示大纲的文档
     */
    public void setDoc(XDoc doc)
    {
        this.doc = doc;

        ArrayList items = DocNode.topLevelNodes(this.doc);
        tree.setModel(new OutlineModel(items));

        // getRowCount is read again on each pass, so rows revealed by earlier expansions are
        // expanded too, opening the whole tree.
        for (int i = 0; i < tree.getRowCount(); i++)
        {
            tree.expandRow(i);
        }
    }

    /**
     * 判断大纲中是否包含项目
     */
    public boolean hasRows()
    {
        // A single visible row counts as having no items.
        if (tree.getRowCount() > 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
