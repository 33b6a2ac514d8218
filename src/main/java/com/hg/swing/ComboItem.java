package com.hg.swing;

/**
 * A key-value object that can be used to populate combo boxes.
 */
public class ComboItem {
  public String key = "";
  public String label = "";

  public ComboItem(String key, String label) {
    this.key = key;
    this.label = label;
  }

  public String toString() {
    return label;
  }

  /**
   * Matches another ComboItem by key, or any other non-null object whose toString equals the key.
   */
  public boolean equals(Object obj) {
    if (obj != null) {
      if (obj instanceof ComboItem) {
        return key.equals(((ComboItem)obj).key);
      } else {
        return key.equals(obj.toString());
      }
    }

    return false;
  }
}
