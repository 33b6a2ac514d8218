/*
 * Leaf entry for a named value: it shows the value's display name and inserts the reference text
 * that NameResolver builds from its name.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.obdatix.doc.NameResolver;
import com.obdatix.doc.NamedValue;

public class ReferenceItem extends BaseItem
{
    public NamedValue ref;

    public ReferenceItem(DocEditor docRef, NamedValue ref)
    {
        super(docRef, ref.getDisplayName());
        this.ref = ref;
        leaf = true;
    }

    public String text()
    {
        return NameResolver.referenceText(docRef, ref.name);
    }
}
