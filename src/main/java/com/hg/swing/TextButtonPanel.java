package com.hg.swing;

import javax.swing.JButton;

/**
 * A FieldButtonPanel whose text is the value of a form field (EditableText), with the given icon
 * on its button. The text keeps its line breaks (a link's target, method and charset lines).
 */
public class TextButtonPanel extends FieldButtonPanel implements EditableText {
  protected TextButtonPanel(String value, String iconName) {
    super(value);
    textField.getDocument().putProperty("filterNewlines", Boolean.FALSE);
    setText(value);
    setButtonIcon(Resource.getIcon(iconName));
  }

  public String getValue() {
    return getText();
  }

  public void setValue(String value) {
    setText(value);
  }

  public JButton getButton() {
    return button;
  }
}
