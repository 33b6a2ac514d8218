package com.hg.swing;

/**
 * A component whose value is text. FormField reads and writes such components through it.
 */
public interface EditableText {
  String getValue();

  void setValue(String value);
}
