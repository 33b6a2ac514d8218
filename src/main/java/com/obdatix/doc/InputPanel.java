/*
 * Color editor, preferred height 100, whose editor field gets a completion key listener built from
 * the window.
 */
package com.obdatix.doc;

import java.awt.Dimension;

import com.hg.swing.ColorEditor;

public class InputPanel
    extends ColorEditor {
  public InputPanel(DocEditor window) {
    setPreferredSize(new Dimension(0, 100));
    editor.addKeyListener(CompletionKeyListener.forDoc(window));
  }
}
