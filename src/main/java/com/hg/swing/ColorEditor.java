package com.hg.swing;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A multi-line text editor in a scroll pane, the "textarea" input of the forms. editor is the
 * text area itself, for listeners and focus.
 */
public class ColorEditor extends JScrollPane {
  public JTextArea editor;

  public ColorEditor() {
    editor = new JTextArea();
    setViewportView(editor);
  }

  public String getText() {
    return editor.getText();
  }

  public void setText(String text) {
    editor.setText(text);
    editor.setCaretPosition(0);
  }
}
