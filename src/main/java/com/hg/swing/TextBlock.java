package com.hg.swing;

/**
 * A multi-line text with a link button; the button calls editLink, which subclasses fill in.
 */
public class TextBlock extends TextButtonPanel {
  public TextBlock() {
    super("", true, "href");
  }

  protected void buttonPressed() {
    editLink();
  }

  /**
   * Edits the text through a dialog; empty here.
   */
  protected void editLink() {
  }
}
