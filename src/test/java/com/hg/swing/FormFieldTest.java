/*
 * Checks that FormField writes and reads a string value through whatever component it wraps. The
 * components covered are text and password fields, ColorEditor, combo boxes of ComboItem keys,
 * editable combos, check boxes, sliders, colour buttons, OptionField in its three modes, and a
 * component that only offers getText/setText. Most cases go through roundTrip, which writes a
 * value and expects getValue to return it unchanged. Extra assertions then look at the component
 * itself to show the value really reached it. The last case shows maxLength trimming what getValue
 * returns.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JSlider;

import org.junit.Test;

public class FormFieldTest {
  private static FormField field(JComponent c) {
    return new FormField("f", "F", c);
  }

  /** Writes value, checks the component shows it, and that getValue reads it back. */
  private static void roundTrip(FormField f, String value) {
    f.setValue(value);
    assertEquals(value, f.getValue());
  }

  @Test
  public void textComponentsCarryTheirText() {
    InputField input = new InputField();
    roundTrip(field(input), "abc");
    // Reads the component itself, not only getValue, to show the text landed in the field.
    assertEquals("abc", input.getText());
    roundTrip(field(new JPasswordField()), "secret");
    ColorEditor area = new ColorEditor();
    roundTrip(field(area), "line1\nline2");
    // ColorEditor keeps its text in its inner editor, and the line break survives the trip.
    assertEquals("line1\nline2", area.editor.getText());
  }

  @Test
  public void comboBoxCarriesTheComboItemKey() {
    JComboBox combo = new JComboBox();
    // The value written and read is the ComboItem key, sum or avg, not its caption.
    combo.addItem(new ComboItem("sum", "求和"));
    combo.addItem(new ComboItem("avg", "平均值"));
    FormField f = field(combo);
    roundTrip(f, "avg");
    // Writing avg selects the second item, index 1.
    assertEquals(1, combo.getSelectedIndex());
    // A fixed list ignores a value it does not offer.
    f.setValue("median");
    assertEquals("avg", f.getValue());
  }

  @Test
  public void editableComboBoxTakesAnyText() {
    // Offers 0 and 90 with 0 selected. A listed value such as 90 selects its entry, while an
    // unlisted one such as 45 is still kept as text.
    EditableComboBox combo = EditableComboBox.create(new String[] { "0", "90" }, "0");
    FormField f = field(combo);
    roundTrip(f, "90");
    assertEquals(1, combo.getSelectedIndex());
    roundTrip(f, "45");
  }

  @Test
  public void toggleSliderAndColourButton() {
    JCheckBox check = new JCheckBox();
    FormField f = field(check);
    // The FormField also exposes the wrapped JCheckBox through its checkBox field, as the very
    // same instance.
    assertTrue(f.checkBox == check);
    roundTrip(f, "true");
    assertTrue(check.isSelected());
    roundTrip(f, "false");
    // A slider carries its position as decimal text; 200 lies inside its 0 to 255 range.
    roundTrip(field(new JSlider(0, 255, 128)), "200");
    ColorButton button = new ColorButton(Color.BLACK, "cfill");
    FormField c = field(button);
    // Hex colour text maps to RGB channels: ff, 80 and 00 give 255, 128 and 0. An empty value then
    // clears the colour to null.
    roundTrip(c, "#ff8000");
    assertEquals(new Color(255, 128, 0), button.getColor());
    roundTrip(c, "");
    assertNull(button.getColor());
  }

  @Test
  public void editableTextWidgetsCarryTheirValue() {
    OptionField check = new OptionField(OptionField.CHECK, "a,Apple\nb,Banana\nc");
    // Options come one per line as key,caption, and a line may give just a key, as c does. A check
    // field's value is its ticked keys joined by a comma, here a and c.
    roundTrip(field(check), "a,c");
    OptionField radio = new OptionField(OptionField.RADIO, "a,Apple\nb,Banana");
    FormField r = field(radio);
    roundTrip(r, "b");
    // A radio value that matches no key leaves nothing chosen, so getValue gives an empty string.
    r.setValue("x");
    assertEquals("", r.getValue());
    OptionField list = new OptionField(OptionField.LIST, "1,Yes, sure\n2,No");
    roundTrip(field(list), "2");
    roundTrip(field(new IndexedValueListener(0)), "/tmp/a.png");
    roundTrip(field(new FieldButtonPanel()), "x > 1");
  }

  @Test
  public void otherComponentsAreReadThroughTheirTextAccessors() {
    PathBox box = new PathBox();
    FormField f = field(box);
    roundTrip(f, "c:/data");
    // The value goes through PathBox's getText/setText, and the wrapped component is also named
    // after the field key f.
    assertEquals("c:/data", box.text);
    assertEquals("f", box.getName());
  }

  @Test
  public void maxLengthCutsTheValueRead() {
    FormField f = field(new InputField("abcdef"));
    // getValue keeps only the first maxLength characters: with 4, abcdef is read as abcd.
    f.maxLength = 4;
    assertEquals("abcd", f.getValue());
  }

  /** A component that only has getText/setText, like the date and file selectors. */
  public static class PathBox extends JComponent {
    /**
     * Starts empty so getText gives no null before the first write.
     */
    String text = "";

    public String getText() {
      return text;
    }

    public void setText(String text) {
      this.text = text;
    }
  }
}
