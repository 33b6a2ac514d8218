/*
 * Document directory node holding a label, source, key and child list, shown by its label.
 */
package com.obdatix.doc;

import java.util.ArrayList;

/**
 * 文档目录项。
 */
public class DocumentEntry {
  public String label;
  public String source;
  public String key;
  public ArrayList children;

  public String toString() {
    return label;
  }
}
