package com.hg.swing;

import javax.swing.JComboBox;

/**
 * The combo box of the forms. Items are strings or ComboItems; create gives an editable one with
 * a list of suggested values.
 */
public class EditableComboBox extends JComboBox {
  public EditableComboBox() {
    super();
  }

  /**
   * An editable combo box offering items, with selected shown first.
   */
  public static EditableComboBox create(String[] items, String selected) {
    EditableComboBox box = new EditableComboBox();
    box.setEditable(true);
    for (int i = 0; i < items.length; i++) {
      box.addItem(items[i]);
    }
    if (selected != null) {
      box.setSelectedItem(selected);
    }
    return box;
  }
}
