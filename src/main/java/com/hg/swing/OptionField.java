/*
 * Builds a choice component from option text and reads or writes its selection as text. The
 * constructor parses each non-blank line into a value and a label held in parallel lists. It then
 * builds either a combo box of ComboItems or a row of buttons whose indexes match those lists, and
 * getValue and setValue map between the selection and the values through that shared index.
 */
package com.hg.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * A choice among options given one a line as "value,label" (a line without a comma is both).
 * Style 1 shows a drop-down list, 2 radio buttons and 3 check boxes; with check boxes the value
 * is the checked values joined by commas.
 */
public class OptionField extends JPanel implements EditableText {
  public static final int LIST = 1;
  public static final int RADIO = 2;
  public static final int CHECK = 3;

  private JComboBox combo;
  private ButtonGroup group;
  private final ArrayList buttons = new ArrayList();
  private final ArrayList values = new ArrayList();

  public OptionField(int style, String options) {
    super(new GridLayout(1, 1));
    ArrayList labels = new ArrayList();
    String[] lines = options == null ? new String[0] : options.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() == 0) {
        continue;
      }
      // Only the first comma splits the line, so "a,b,c" gives the value "a" and the label "b,c".
      int comma = line.indexOf(',');
      values.add(comma >= 0 ? line.substring(0, comma) : line);
      labels.add(comma >= 0 ? line.substring(comma + 1) : line);
    }
    // Any other style number, including an unknown one, falls through to the combo box.
    if (style == RADIO || style == CHECK) {
      JPanel box = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      if (style == RADIO) {
        group = new ButtonGroup();
      }
      for (int i = 0; i < values.size(); i++) {
        JToggleButton b = style == RADIO ? (JToggleButton) new JRadioButton((String) labels.get(i))
            : new JCheckBox((String) labels.get(i));
        if (group != null) {
          group.add(b);
        }
        buttons.add(b);
        box.add(b);
      }
      add(box);
    }
    else {
      combo = new JComboBox();
      for (int i = 0; i < values.size(); i++) {
        combo.addItem(new ComboItem((String) values.get(i), (String) labels.get(i)));
      }
      add(combo);
    }
  }

  public String getValue() {
    if (combo != null) {
      Object item = combo.getSelectedItem();
      // Every item is a ComboItem added in the constructor, so the cast holds.
      return item == null ? "" : ((ComboItem) item).key;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < buttons.size(); i++) {
      if (((JToggleButton) buttons.get(i)).isSelected()) {
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(values.get(i));
      }
    }
    return sb.toString();
  }

  /**
   * Selects the options whose values are in value (comma-separated for check boxes); an unknown
   * value selects nothing.
   */
  public void setValue(String value) {
    if (combo != null) {
      // indexOf returns -1 for an unknown value, and that clears the combo's selection.
      combo.setSelectedIndex(values.indexOf(value));
      return;
    }
    if (group != null) {
      // A ButtonGroup would keep the old radio button selected, so it is cleared first; check
      // boxes are reset one by one below.
      group.clearSelection();
    }
    ArrayList chosen = new ArrayList();
    // Parts are not trimmed and values never begin with a space, so "a, b" selects only "a".
    String[] parts = value.split(",");
    for (int i = 0; i < parts.length; i++) {
      chosen.add(parts[i]);
    }
    for (int i = 0; i < buttons.size(); i++) {
      // With radio buttons, several matches leave only the last matching button selected.
      if (chosen.contains(values.get(i))) {
        ((JToggleButton) buttons.get(i)).setSelected(true);
      }
      else if (group == null) {
        ((JToggleButton) buttons.get(i)).setSelected(false);
      }
    }
  }
}
