package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one extension. Directories always pass. toString gives the extension
 * with its dot, ready to append to a file name.
 */
public class ExtensionFileFilter extends FileFilter {
  private final String extension;
  private final String description;

  /**
   * @param extension the extension without its dot, e.g. "xls"
   */
  public ExtensionFileFilter(String extension, String description) {
    this.extension = extension;
    this.description = description;
  }

  public boolean accept(File f) {
    return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
  }

  public String getDescription() {
    return description;
  }

  public String toString() {
    return "." + extension;
  }
}
