package com.hg.swing;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A status line under a table, such as the row count of a query.
 */
public class StatusLabel extends JLabel {
  public StatusLabel(String text) {
    super(text);
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
  }
}
