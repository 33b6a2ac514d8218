/*
 * Quotes as SQL text the dialog's getValue result for a string.
 */
package com.hg.mgr;

public class SqlStringFormatter  extends com.hg.swing.BaseDialog {
    public String quoteValue(String value) {
        return com.hg.sql.SqlText.quote(getValue(value));
    }
}
