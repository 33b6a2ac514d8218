package com.hg.swing;

import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * An editable combo box of the charset names this Java knows, starting with an empty entry for
 * "not set".
 */
public class CharsetComboBox extends EditableComboBox {
  public CharsetComboBox() {
    setEditable(true);
    addItem("");
    for (Iterator it = Charset.availableCharsets().keySet().iterator(); it.hasNext(); ) {
      addItem(it.next());
    }
    setSelectedIndex(0);
  }
}
