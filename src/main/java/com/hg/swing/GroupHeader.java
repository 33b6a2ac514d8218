package com.hg.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The header row of a group of fields in a property form: bold text over a line.
 */
public class GroupHeader extends JLabel {
  /**
   * The names of the fields in the group.
   */
  public String[] fieldNames;

  public GroupHeader(String text, String[] fieldNames) {
    super(text);
    this.fieldNames = fieldNames;
    setFont(getFont().deriveFont(Font.BOLD));
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
        BorderFactory.createEmptyBorder(4, 2, 2, 2)));
  }
}
