/*
 * Leaf outline entry for a query field: it shows the field's title and inserts that title, quoted
 * by TextUtils.quote, wrapped in s(...).
 */
package com.hg.doc.outline;

import com.obdatix.doc.CachedQuery;
import com.talvezo.util.TextUtils;

public class ByteFieldItem extends BaseItem
{
    public CachedQuery field;

    public ByteFieldItem(CachedQuery field)
    {
        this.label = field.title;
        this.field = field;
        leaf = true;
    }

    public String text()
    {
        return new StringBuffer().append("s(").append(TextUtils.quote(field.title)).append(")").toString();
    }
}
