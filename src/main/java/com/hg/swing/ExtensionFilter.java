/*
 * Filters a file chooser by several extensions: the constructor lower-cases each one and gives it
 * a leading dot, accept matches file names by suffix without regard to case, and getDescription
 * lists the extensions as wildcard patterns.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for several extensions, given with or without their leading dot.
 * Directories always pass.
 */
public class ExtensionFilter extends FileFilter {
  private final String[] extensions;

  public ExtensionFilter(String[] extensions) {
    this.extensions = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      String ext = extensions[i].toLowerCase();
      // The dot keeps "xml" from matching a name such as "fooxml", and ".XML" and "xml" both
      // become ".xml".
      this.extensions[i] = ext.startsWith(".") ? ext : "." + ext;
    }
  }

  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    String name = f.getName().toLowerCase();
    for (int i = 0; i < extensions.length; i++) {
      if (name.endsWith(extensions[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * The extensions as "*.xml;*.txt".
   */
  public String getDescription() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < extensions.length; i++) {
      if (i > 0) {
        sb.append(";");
      }
      sb.append("*").append(extensions[i]);
    }
    return sb.toString();
  }
}
