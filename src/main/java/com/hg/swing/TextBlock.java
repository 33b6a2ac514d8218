package com.hg.swing;

/**
 * A multi-line text with a link button; the button calls editLink, which subclasses fill in and
 * which tells changeListener itself.
 */
public class TextBlock extends TextButtonPanel {
  public TextBlock() {
    super("", "href");
  }

  protected void handleButton() {
    editLink();
  }

  /**
   * Edits the text through a dialog; empty here.
   */
  protected void editLink() {
  }
}
