/*
 * Leaf entry holding a label to show and a fixed value that text() returns for insertion.
 */
package com.hg.doc.outline;

public class ValueItem extends BaseItem
{
    public String value;

    public ValueItem(String label, String value)
    {
        this.label = label;
        this.value = value;
        leaf = true;
    }

    public String text()
    {
        return value;
    }
}
