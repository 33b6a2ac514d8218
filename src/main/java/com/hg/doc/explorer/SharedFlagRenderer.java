package com.hg.doc.explorer;

import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell with the share icon if its value is "true" and an empty cell otherwise.
 *
 */

class SharedFlagRenderer implements TableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                             boolean hasFocus, int row, int column) {
        JLabel label = new JLabel();
        // Only the String "true" matches. A Boolean true does not equal it, so that cell stays
        // empty.
        if (value.equals("true"))
            label.setIcon(Resource.getIcon("share"));
        return label;
    }
    
}
