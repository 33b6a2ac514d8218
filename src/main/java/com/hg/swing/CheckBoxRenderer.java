package com.hg.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a table cell as a check box, ticked for Boolean.TRUE or the text "true" in any case.
 */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
  public CheckBoxRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
    setBorderPainted(false);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    setSelected(value != null && "true".equalsIgnoreCase(value.toString()));
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    return this;
  }
}
