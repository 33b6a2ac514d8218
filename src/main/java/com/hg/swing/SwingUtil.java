/*
 * Static UI helpers and shared settings: the owner frame and icon that BaseDialog reads, a
 * focus-advancing listener, and sizing and colour helpers. mainFrame and iconImage are plain
 * public fields, so assign them before dialogs that read them are constructed.
 */
package com.hg.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class SwingUtil {
  private static int cachedButtonHeight = -1;
  /**
   * Starts as JOptionPane's shared root frame, and BaseDialog's no-argument constructor uses it as
   * the owner.
   */
  public static Frame mainFrame = JOptionPane.getRootFrame();
  public static Image iconImage = null;

  /**
   * Added to a text field's action events, it moves focus to the next component when Enter is
   * pressed.
   */
  public static ActionListener focusNextListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
    }
  };

  public static boolean defaultFlag = false;

  public SwingUtil() {
  }


  /**
   * Get the currently active window.
   * @return Window
   */
  public static java.awt.Window getActiveWindow2() {
     return KeyboardFocusManager
        .getCurrentKeyboardFocusManager()
        .getActiveWindow();
  }


  public static int getButtonHeight() {
    // Measured once from a button with the save icon and then cached; -1 marks the height as not
    // yet measured.
    if (cachedButtonHeight < 0) {
      cachedButtonHeight = new JButton(Resource.getIcon("save"))
        .getPreferredSize().height;
    }
    return cachedButtonHeight;
  }


  public static Dimension getPaddedSize(EditableComboBox cmb) {
    // Widens the preferred width by 5 pixels and takes its height from getButtonHeight.
    return new Dimension(cmb.getPreferredSize().width + 5, getButtonHeight());
  }


  private static Dimension zeroSize;


  public static void setZeroSize(JComponent component) {
    // One Dimension instance is shared by every component passed in.
    if (zeroSize == null) {
      zeroSize = new Dimension(0, 0);
    }
    component.setMinimumSize(zeroSize);
    component.setPreferredSize(zeroSize);
  }


  public static void setFixedSize(JComponent component, int size_x, int size_y) {
    component.setSize(new Dimension(size_x, size_y));
    // Minimum, maximum and preferred all take the same size, so layouts that honour them keep the
    // component at exactly size_x by size_y.
    component.setMinimumSize(component.getSize());
    component.setMaximumSize(component.getSize());
    component.setPreferredSize(component.getSize());
  }


  /**
   * Get the current highlight color. The alpha value is 100.
   * @return Color
   */
  public static Color getSelectionColor() {
    Color color = UIManager.getColor("Table.selectionBackground");
    // Falls back to light gray when the look and feel defines no table selection colour.
    if (color == null) {
      color = Color.LIGHT_GRAY;
    }
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), 100);
  }


  public static void styleComboBox(JComboBox field_comboBox,
                                   Icon icon) {
    field_comboBox.setUI(
        new IconComboBoxUI(icon));
    field_comboBox.setBorder(BorderFactory.createEtchedBorder());
  }
}
