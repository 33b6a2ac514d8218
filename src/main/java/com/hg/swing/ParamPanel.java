package com.hg.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form that lays out the FormFields in items as label and component pairs, columns pairs to a
 * row. A field with an empty label spans its label cell too. Values are read and written by
 * field name.
 */
public class ParamPanel extends JPanel {
  public ArrayList items = new ArrayList();
  public int columns = 1;
  /**
   * Layout flags handed over by BaseDialog; the dialog itself provides the buttons.
   */
  public boolean showCancel = false;
  public boolean showHelp = false;

  public ParamPanel() {
    super(new GridBagLayout());
  }

  public void addField(FormField field) {
    items.add(field);
  }

  /**
   * Lays this panel out from items, replacing what it showed before.
   */
  public void build() {
    removeAll();
    layoutItems(this);
    revalidate();
  }

  /**
   * A new panel laid out from the current items; this panel is left as it is.
   */
  public JPanel createPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    layoutItems(panel);
    return panel;
  }

  private void layoutItems(JPanel panel) {
    int cols = Math.max(columns, 1);
    boolean tallRow = false;
    for (int i = 0; i < items.size(); i++) {
      FormField field = (FormField) items.get(i);
      int x = (i % cols) * 2;
      int y = i / cols;
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(2, 4, 2, 4);
      c.gridy = y;
      // The label of a tall row stays level with the first line of its component.
      c.anchor = field.height > 0 ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
      boolean hasLabel = field.label != null && field.label.length() > 0;
      if (hasLabel) {
        c.gridx = x;
        panel.add(new JLabel(field.label), c);
      }
      JComponent comp = field.component;
      if (comp == null) {
        continue;
      }
      if (field.height > 0 || field.width > 0) {
        Dimension size = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(field.width > 0 ? field.width : size.width,
                                            field.height > 0 ? field.height : size.height));
      }
      c = (GridBagConstraints) c.clone();
      c.gridx = hasLabel ? x + 1 : x;
      c.gridwidth = hasLabel ? 1 : 2;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      if (field.height > 0) {
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        tallRow = true;
      }
      panel.add(comp, c);
    }
    if (!tallRow) {
      // Without a tall row a filler takes the spare height, keeping the rows at the top.
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = (items.size() + cols - 1) / cols;
      c.weighty = 1;
      panel.add(new JLabel(), c);
    }
  }

  /**
   * The first field of that name, or null.
   */
  public FormField getField(String name) {
    for (int i = 0; i < items.size(); i++) {
      FormField field = (FormField) items.get(i);
      if (field.name != null && field.name.equals(name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * The value of the named field; "" when there is none.
   */
  public String getValue(String name) {
    FormField field = getField(name);
    return field == null ? "" : field.getValue();
  }

  /**
   * Sets the value of the named field; an unknown name does nothing.
   */
  public void setValue(String name, String value) {
    FormField field = getField(name);
    if (field != null) {
      field.setValue(value);
    }
  }

  /**
   * Name to value of every named field.
   */
  public HashMap getAttMap() {
    HashMap map = new HashMap();
    for (int i = 0; i < items.size(); i++) {
      FormField field = (FormField) items.get(i);
      if (field.name != null && field.name.length() > 0) {
        map.put(field.name, field.getValue());
      }
    }
    return map;
  }
}
