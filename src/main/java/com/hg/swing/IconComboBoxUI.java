package com.hg.swing;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * A combo box look whose drop-down button shows an icon instead of the arrow.
 */
public class IconComboBoxUI extends BasicComboBoxUI {
  private final Icon icon;

  public IconComboBoxUI(Icon icon) {
    this.icon = icon;
  }

  protected JButton createArrowButton() {
    JButton button = new JButton(icon);
    button.setName("ComboBox.arrowButton");
    button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    button.setFocusable(false);
    button.setRolloverEnabled(true);
    return button;
  }
}
