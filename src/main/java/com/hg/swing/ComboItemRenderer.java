/*
 * Table cell renderer that replaces a cell's raw value with the label of the ComboItem, taken from
 * the given combo box, whose key equals that value.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer that displays the ComboItem label in the specified JComboBox
 * instead of the raw cell value.
 */
public class ComboItemRenderer extends DefaultTableCellRenderer {

  private JComboBox comboBox;

  public ComboItemRenderer(JComboBox comboBox) {
    this.comboBox = comboBox;
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

    JLabel component = (JLabel) super.getTableCellRendererComponent(table,
      value, isSelected, hasFocus, row, column);

    // Scans the combo box on every paint and stops at the first match. Items that are not
    // ComboItem are skipped, and with no match the default text from the raw value stays.
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      if (comboBox.getItemAt(i) instanceof ComboItem) {
        if (((ComboItem) comboBox.getItemAt(i)).key.equals(value)) {
          component.setText(((ComboItem) comboBox.getItemAt(i)).label);
          break;
        }
      }
    }

    return component;
  }
}
