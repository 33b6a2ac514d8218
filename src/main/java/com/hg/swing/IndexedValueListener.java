package com.hg.swing;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file path with a browse button. The button calls browse, by default a file chooser in the
 * given JFileChooser selection mode, then refresh; changeListener is told after it.
 */
public class IndexedValueListener extends TextButtonPanel {
  private final int mode;

  public IndexedValueListener() {
    this(JFileChooser.FILES_ONLY);
  }

  /**
   * @param mode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
   */
  public IndexedValueListener(int mode) {
    this(mode, true);
  }

  public IndexedValueListener(int mode, boolean editable) {
    super("", "open");
    this.mode = mode;
    textField.setEditable(editable);
  }

  protected void beforeAction() {
    browse();
    refresh();
  }

  /**
   * Lets the user choose a path, starting at the current one, and takes it.
   */
  protected void browse() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(mode);
    if (getValue().length() > 0) {
      chooser.setSelectedFile(new File(getValue()));
    }
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      setValue(chooser.getSelectedFile().getPath());
    }
  }

  /**
   * Shows the whole path as the tooltip, for paths wider than the field.
   */
  protected void refresh() {
    textField.setToolTipText(getValue().length() > 0 ? getValue() : null);
  }
}
