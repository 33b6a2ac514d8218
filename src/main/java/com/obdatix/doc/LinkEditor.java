/*
 * Swing text block that edits a link value stored as up to four newline-separated lines: href,
 * target, method and charset. editLink reads the current value, shows a dialog with one combo box
 * per part, and on OK writes the rejoined value back and calls fireChange. Values that begin with
 * "act:" or "js:" are stored as the href line alone.
 */
package com.obdatix.doc;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.ParamPanel;
import com.hg.swing.TextBlock;

import javax.swing.JOptionPane;

public class LinkEditor extends TextBlock {

    protected void editLink() {
        String text = getValue();
        // A bare address (no "://") with an @ after the first character and a dot after the @
        // gets a mailto: prefix.
        if (!text.startsWith("mailto:") && text.indexOf("://") < 0) {
            if (text.indexOf('@') > 0 && text.indexOf('.') > text.indexOf('@')) {
                text = "mailto:" + text;
            }
        }
        ParamPanel plink = new ParamPanel();

        EditableComboBox ecb = new EditableComboBox();
        ecb.setEditable(true);
        ecb.addItem("http://");
        ecb.addItem("js:");
        ecb.addItem("act:print");
        ecb.addItem("act:open");
        ecb.addItem("act:save");
        ecb.addItem("act:reset");
        // This selects the whole multi-line text; after build, the href field is reset to the
        // first line only.
        ecb.setSelectedItem(text);
        plink.addField(new FormField("href", "超链接", ecb));

        EditableComboBox tb = new EditableComboBox();
        tb.setEditable(true);
        tb.addItem("");
        tb.addItem(new ComboItem("_blank", "新窗口"));
        tb.addItem(new ComboItem("_parent", "父窗口"));
        tb.addItem(new ComboItem("_self", "相同框架"));
        tb.addItem(new ComboItem("_top", "整页"));
        plink.addField(new FormField("target", "目标", tb));

        EditableComboBox mb = new EditableComboBox();
        mb.setEditable(true);
        mb.addItem("");
        mb.addItem("get");
        mb.addItem("post");
        mb.addItem("_xdata");
        plink.addField(new FormField("method", "提交", mb));

        plink.addField(new FormField("charset", "字符集", new CharsetComboBox()));
        plink.build();

        // A value with fewer than four lines leaves the remaining fields at their defaults; the
        // mailto prefix added above lands on the href line.
        String[] pa = text.split("\n");
        plink.setValue("href", pa[0]);
        if (pa.length > 1) {
            plink.setValue("target", pa[1]);
        }
        if (pa.length > 2) {
            plink.setValue("method", pa[2]);
        }
        if (pa.length > 3) {
            plink.setValue("charset", pa[3]);
        }

        int option = JOptionPane.showConfirmDialog(null,
            new Object[] { plink }, "设置超链接",
            JOptionPane.OK_CANCEL_OPTION);
        if (option == JOptionPane.OK_OPTION) {
            StringBuffer buf = new StringBuffer();
            buf.append(plink.getValue("href"));
            // Action and script links keep only the href, so target, method and charset are
            // dropped for them.
            if (!buf.toString().startsWith("act:") &&
                !buf.toString().startsWith("js:")) {

                buf.append("\n");
                buf.append(plink.getValue("target"));
                buf.append("\n").append(plink.getValue("method"));
                buf.append("\n").append(plink.getValue("charset"));
            }
            // trim removes trailing empty parts but keeps inner ones: "u" with only the method set
            // becomes "u\n\nget", so method stays on the third line.
            setValue(buf.toString().trim());

            fireChange();
        }        
    }

}
