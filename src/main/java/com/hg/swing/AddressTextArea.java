package com.hg.swing;

import javax.swing.JTextArea;

/**
 * A multi-line text area for addresses and short texts; it wraps at word boundaries once line
 * wrapping is turned on.
 */
public class AddressTextArea extends JTextArea {
  public AddressTextArea() {
    super();
    setWrapStyleWord(true);
  }
}
