package com.hg.swing;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The common dialogs: errors, messages, warnings, a text prompt, a choice among buttons and the
 * save file chooser.
 */
public class ErrorDialog {
  private static final String[] SAVE_FORMATS = {
      "xdoc", "pdf", "html", "docx", "doc", "xls", "csv", "png", "jpg", "svg", "zip" };

  public static void show(Throwable t) {
    show(null, t);
  }

  /**
   * Shows the message of t, or its class name when it has none. The stack trace goes to the
   * error stream.
   */
  public static void show(Component parent, Throwable t) {
    t.printStackTrace();
    String message = t.getMessage();
    if (message == null || message.length() == 0) {
      message = t.toString();
    }
    JOptionPane.showMessageDialog(parent, message, "错误", JOptionPane.ERROR_MESSAGE);
  }

  public static void showMessage(String message) {
    showMessage(null, message);
  }

  public static void showMessage(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, message, "提示", JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showWarning(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, message, "警告", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Asks for a line of text. Returns the text, or null when the dialog is cancelled or closed.
   */
  public static String inputText(Component parent, String label, String initial) {
    return inputText(parent, label, initial, null);
  }

  /**
   * Like inputText(parent, label, initial); keyListener, when not null, is added to the text
   * field, e.g. for completion.
   */
  public static String inputText(Component parent, String label, String initial,
                                 KeyListener keyListener) {
    final InputField field = new InputField(initial == null ? "" : initial);
    if (keyListener != null) {
      field.addKeyListener(keyListener);
    }
    JOptionPane pane = new JOptionPane(new Object[] { label, field },
                                       JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = pane.createDialog(parent, "输入");
    // The field takes the focus when the dialog opens, so typing starts at once.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        field.requestFocusInWindow();
      }
    });
    dialog.setVisible(true);
    dialog.dispose();
    Object value = pane.getValue();
    if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) {
      return field.getText();
    }
    return null;
  }

  /**
   * Offers the options as buttons, the one at defaultIndex preselected. Returns the index of the
   * chosen option, or -1 when the dialog is closed.
   */
  public static int choose(Component parent, String title, String[] options, int defaultIndex) {
    Object initial = defaultIndex >= 0 && defaultIndex < options.length ? options[defaultIndex]
        : null;
    return JOptionPane.showOptionDialog(parent, title, title, JOptionPane.DEFAULT_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null, options, initial);
  }

  /**
   * A file chooser offering one filter per save format, the first one selected.
   */
  public static JFileChooser createFileChooser() {
    JFileChooser chooser = new JFileChooser();
    ExtensionFileFilter first = null;
    for (int i = 0; i < SAVE_FORMATS.length; i++) {
      ExtensionFileFilter filter = new ExtensionFileFilter(SAVE_FORMATS[i], SAVE_FORMATS[i]);
      chooser.addChoosableFileFilter(filter);
      if (first == null) {
        first = filter;
      }
    }
    chooser.setFileFilter(first);
    return chooser;
  }
}
