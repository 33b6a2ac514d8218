package com.hg.swing;

/**
 * A multi-line value with an edit button that opens the value in a prompt. Subclasses may
 * replace the button (it sits at BorderLayout.EAST).
 */
public class ValueField extends TextButtonPanel {
  public ValueField(String value) {
    super(value, "edit");
  }

  protected void beforeAction() {
    String value = ErrorDialog.inputText(this, "值", getValue());
    if (value != null) {
      setValue(value);
    }
  }
}
