/*
 * Tree model rooted at a data-guide entry for the editor; it loads the root's children once when
 * it is built and ignores any HgException from that load.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.talvezo.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 动态树节点模型
 */
public class OutlineTreeModel extends DefaultTreeModel
{
    public OutlineTreeModel(DocEditor docRef)
    {
        super(new OutlineNode(new DataGuideNode(docRef)));
        OutlineNode node = (OutlineNode) this.getRoot();
        try
        {
            node.loadChildren();
        }
        catch (HgException ex)
        {
        }
    }
}
