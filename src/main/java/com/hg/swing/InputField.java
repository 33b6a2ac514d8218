package com.hg.swing;

import javax.swing.JTextField;

/**
 * The single-line text input of the forms.
 */
public class InputField extends JTextField {
  public InputField() {
    super();
  }

  public InputField(String text) {
    super(text);
  }
}
