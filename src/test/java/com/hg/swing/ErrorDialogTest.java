package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the real prompt dialog; needs a display (e.g. Xvfb), and is skipped without one.
 */
public class ErrorDialogTest {
  @Before
  public void needsDisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  /**
   * Once the prompt has shown for a poll (the dialog resets its value when its shown event
   * arrives), types text into its field and presses the given option, again while it still shows
   * unanswered.
   */
  private static void answerLater(final String text, final int option) {
    new Thread(new Runnable() {
      public void run() {
        JOptionPane pane = null;
        for (int i = 0; i < 100; i++) {
          boolean seen = pane != null;
          pane = seen ? pane : findPane();
          if (pane != null && !pane.isShowing()) {
            return;
          }
          if (seen && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
            final JOptionPane p = pane;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (text != null) {
                  find(p, InputField.class).setText(text);
                }
                p.setValue(Integer.valueOf(option));
              }
            });
          }
          try {
            Thread.sleep(50);
          }
          catch (InterruptedException e) {
            return;
          }
        }
      }
    }).start();
  }

  private static JOptionPane findPane() {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i].isShowing()) {
        JOptionPane pane = find(windows[i], JOptionPane.class);
        // A pane already answered may still be closing; only a fresh one is the prompt.
        if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
          return pane;
        }
      }
    }
    return null;
  }

  private static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test(timeout = 20000)
  public void inputTextGivesNullOnCancel() {
    answerLater("typed", JOptionPane.CANCEL_OPTION);
    assertNull(ErrorDialog.inputText(null, "名称", "old"));
  }

  @Test(timeout = 20000)
  public void inputTextGivesTheTextOnOk() {
    answerLater("new name", JOptionPane.OK_OPTION);
    assertEquals("new name", ErrorDialog.inputText(null, "名称", "old"));
  }
}
