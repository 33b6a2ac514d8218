/*
 * Lists one entry per metadata key, labelled by the label at the same index and inserting
 * {%$m.key%}, then a fixed thumbnail entry. metaLabels needs at least as many items as metaKeys.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.obdatix.doc.DocLoader;
import com.talvezo.util.HgException;

import java.util.ArrayList;

public class MetaItem extends BaseItem
{
    public MetaItem(DocEditor docRef)
    {
        super(docRef, "元数据");
    }

    public ArrayList children() throws HgException
    {
        ArrayList list = new ArrayList();

        for (int i = 0; i < DocLoader.metaKeys.length; i ++)
        {
            list.add(new OutlineNode(new ValueItem(
            DocLoader.metaLabels[i],
            new StringBuffer().append("{%$m.").append(DocLoader.metaKeys[i]).append("%}").toString())));
        }
        list.add(new OutlineNode(new ValueItem("缩略图", "{%$m.thumb%}")));

        return list;
    }
}
