/*
 * Opens the StatDialog non-modally and checks that its default value, the values set by name, the
 * values map and the template built from them all agree. It also checks that the OK button sets
 * accepted and hides the dialog. The twenty-second timeout ends the test if a window blocks
 * instead.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdatix.doc.StatDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Map;

import javax.swing.JButton;

import org.junit.Assume;
import org.junit.Test;

/**
 * Opens a form dialog of the designer (StatDialog) on a display, e.g. Xvfb, and reads its
 * FormFields back through BaseDialog; skipped without a display.
 */
public class BaseDialogTest {
  @Test(timeout = 20000)
  public void formValuesReachTheTemplate() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    StatDialog dialog = new StatDialog();
    // Without modality, setVisible(true) returns at once instead of waiting for the dialog to
    // close, so the test can go on driving it.
    dialog.setModal(false);
    dialog.setVisible(true);
    try {
      assertEquals("count", dialog.getValue("stat"));
      dialog.setValue("stat", "sum");
      dialog.setValue("field", "AMOUNT");
      Map values = dialog.getValues();
      assertEquals("sum", values.get("stat"));
      assertEquals("AMOUNT", values.get("field"));
      // With stat sum and field AMOUNT, the template puts an empty first argument before the
      // field.
      assertEquals("{%sum(, AMOUNT)%}", dialog.toTemplate());
      // The OK button confirms and hides the dialog.
      findButton(dialog.getContentPane(), "确定").doClick();
      assertTrue(dialog.accepted);
      assertFalse(dialog.isVisible());
    }
    finally {
      dialog.dispose();
    }
  }

  /**
   * Depth-first search through nested containers for the first JButton whose text equals the given
   * text; it returns null when none matches, and the doClick above would then throw
   * NullPointerException.
   */
  private static JButton findButton(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof JButton && text.equals(((JButton) child).getText())) {
        return (JButton) child;
      }
      if (child instanceof Container) {
        JButton found = findButton((Container) child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
