package com.hg.swing;

import com.talvezo.util.ColorParser;

import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * One labelled row of a form: a name, a label and the input component. getValue and setValue
 * carry the value as text whatever kind of component holds it.
 * <p>
 * height and width, when above zero, give the component's preferred size in a ParamPanel;
 * maxLength, when above zero, cuts the value read. checkBox is the component when it is a check
 * box.
 */
public class FormField {
  public String name;
  public String label;
  public JComponent component;
  public int height;
  public int width;
  public int maxLength;
  public JCheckBox checkBox;

  /**
   * The component is named after the field, so listeners can tell the field from the event
   * source.
   */
  public FormField(String name, String label, JComponent component) {
    this.name = name;
    this.label = label;
    this.component = component;
    if (component instanceof JCheckBox) {
      checkBox = (JCheckBox) component;
    }
    if (component != null && name != null && name.length() > 0) {
      component.setName(name);
    }
  }

  /**
   * The value as text, never null. A combo box gives the key of a selected ComboItem, else its
   * text; a toggle button "true" or "false"; a colour button "#rrggbb", or "" for no colour.
   */
  public String getValue() {
    String value = readValue();
    if (value == null) {
      value = "";
    }
    if (maxLength > 0 && value.length() > maxLength) {
      value = value.substring(0, maxLength);
    }
    return value;
  }

  private String readValue() {
    JComponent c = component;
    if (c instanceof EditableText) {
      return ((EditableText) c).getValue();
    }
    if (c instanceof ColorEditor) {
      return ((ColorEditor) c).getText();
    }
    if (c instanceof FieldButtonPanel) {
      return ((FieldButtonPanel) c).getText();
    }
    if (c instanceof ColorButton) {
      return ColorParser.toHexString(((ColorButton) c).getColor());
    }
    if (c instanceof JPasswordField) {
      return new String(((JPasswordField) c).getPassword());
    }
    if (c instanceof JTextComponent) {
      return ((JTextComponent) c).getText();
    }
    if (c instanceof JComboBox) {
      JComboBox combo = (JComboBox) c;
      Object item = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
      if (item instanceof ComboItem) {
        return ((ComboItem) item).key;
      }
      return item == null ? "" : item.toString();
    }
    if (c instanceof JToggleButton) {
      return String.valueOf(((JToggleButton) c).isSelected());
    }
    if (c instanceof JSlider) {
      return String.valueOf(((JSlider) c).getValue());
    }
    if (c instanceof JLabel) {
      return ((JLabel) c).getText();
    }
    Object value = invoke("getValue", null);
    if (value == null) {
      value = invoke("getText", null);
    }
    return value == null ? "" : value.toString();
  }

  /**
   * Shows value in the component, the reverse of getValue. A combo box selects the item whose
   * ComboItem key or text equals value; an editable one takes any other value as its text.
   */
  public void setValue(String value) {
    if (value == null) {
      value = "";
    }
    JComponent c = component;
    if (c instanceof EditableText) {
      ((EditableText) c).setValue(value);
    }
    else if (c instanceof ColorEditor) {
      ((ColorEditor) c).setText(value);
    }
    else if (c instanceof FieldButtonPanel) {
      ((FieldButtonPanel) c).setText(value);
    }
    else if (c instanceof ColorButton) {
      ((ColorButton) c).setColor(ColorParser.parse(value));
    }
    else if (c instanceof JTextComponent) {
      ((JTextComponent) c).setText(value);
    }
    else if (c instanceof JComboBox) {
      selectItem((JComboBox) c, value);
    }
    else if (c instanceof JToggleButton) {
      ((JToggleButton) c).setSelected(value.equalsIgnoreCase("true"));
    }
    else if (c instanceof JSlider) {
      try {
        ((JSlider) c).setValue(Integer.parseInt(value.trim()));
      }
      catch (NumberFormatException e) {
      }
    }
    else if (c instanceof JLabel) {
      ((JLabel) c).setText(value);
    }
    else if (invoke("setValue", value) == null) {
      invoke("setText", value);
    }
  }

  private static void selectItem(JComboBox combo, String value) {
    for (int i = 0; i < combo.getItemCount(); i++) {
      Object item = combo.getItemAt(i);
      String key = item instanceof ComboItem ? ((ComboItem) item).key : String.valueOf(item);
      if (key.equals(value)) {
        combo.setSelectedIndex(i);
        return;
      }
    }
    if (combo.isEditable()) {
      combo.setSelectedItem(value);
    }
  }

  /**
   * Calls the component's public getter (arg null) or String setter of that name. Returns the
   * getter's result, Boolean.TRUE after a setter, or null when there is no such method.
   */
  private Object invoke(String method, String arg) {
    if (component == null) {
      return null;
    }
    try {
      if (arg == null) {
        Method m = component.getClass().getMethod(method);
        m.setAccessible(true);
        return m.getReturnType() == String.class ? m.invoke(component) : null;
      }
      Method m = component.getClass().getMethod(method, String.class);
      m.setAccessible(true);
      m.invoke(component, arg);
      return Boolean.TRUE;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
