/*
 * Base dialog that keeps a list of FormField items, lays them out through a ParamPanel and exposes
 * their values by name. Subclasses fill items and set columns, showCancel and showHelp before
 * calling createTablePanel, because those fields are copied into the panel when it is built. The
 * buttons only record the outcome in accepted and hide the dialog, so a caller reads accepted and
 * the values once the dialog is hidden.
 */
package com.hg.swing;

import com.talvezo.util.HgException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class BaseDialog extends JDialog {
  /**
   * Every element must be a FormField; getValues and findItem cast each one.
   */
  public ArrayList items = new ArrayList();
  protected int columns = 1;
  protected boolean showCancel = false;
  protected boolean showHelp = false;
  /**
   * Only confirm sets it true and only cancel sets it false, so it keeps the last outcome until
   * one of them runs again.
   */
  public boolean accepted = false;

  public BaseDialog(Frame owner) {
    super(owner);
  }

  public BaseDialog() {
    this(SwingUtil.mainFrame);
    // Runs only when an icon image is set. Any failure of the reflective lookup or call is
    // swallowed, including a missing setIconImage method, and construction goes on.
    if (SwingUtil.iconImage != null) {
      try {
        // set the dialog icon through reflection
        this.getClass().getMethod("setIconImage", new Class[] { Image.class
        }).invoke(this, new Object[] {
            SwingUtil.iconImage
        });
      }
      catch (Throwable e) {
      }
    }
  }

  protected void checkInput() throws HgException {
  }

  protected JPanel createTablePanel() {
    ParamPanel pnlTable = new ParamPanel();
    pnlTable.items = items;
    pnlTable.columns = columns;
    pnlTable.showCancel = this.showCancel;
    pnlTable.showHelp = this.showHelp;
    pnlTable.build();
    return pnlTable;
  }

  /**
   * Items are visited in list order, so when two items share a name the later item's value wins.
   */
  public Map getValues() {
    Map map = new HashMap();
    for (int i = 0; i < items.size(); i++) {
      FormField item = (FormField)items.get(i);
      map.put(item.name, item.getValue());
    }
    return map;
  }

  public String getValue(String name) {
    FormField item = findItem(name);
    if (item != null) {
      return item.getValue();
    }
    else {
      return "";
    }
  }

  /**
   * The name must match an item that has a checkBox.
   */
  public boolean isChecked(String name) {
    return findItem(name).checkBox.isSelected();
  }

  public void setValue(String name, String value) {
    FormField item = findItem(name);
    if (item != null) {
      item.setValue(value);
    }
  }

  /**
   * Linear search that returns the first item whose name equals the argument, or null if none
   * does. The comparison is case-sensitive.
   */
  public FormField findItem(String name) {
    FormField item = null;
    for (int i = 0; i < items.size(); i++) {
      item = (FormField)items.get(i);
      if (item.name.equals(name)) {
        return item;
      }
    }
    return null;
  }

  public void showMessage(String message) {
    JOptionPane.showMessageDialog(this, message);
  }

  public void showError(Exception ex) {
    ErrorDialog.show(this, ex);
  }

  public void centerOnScreen() {
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Uses the current size, so call it after setSize or pack. For example, a 380x230 dialog on a
    // 1920x1080 screen lands at (770, 425).
    this.setLocation( (dim.width - this.getWidth()) / 2,
                     (dim.height - this.getHeight()) / 2);
  }

  protected ArrayList createButtons() {
    ArrayList buttons = new ArrayList();
    JButton btn = new JButton("确定");
    btn.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        ( (BaseDialog) source).confirm();
      }
    });
    buttons.add(btn);
    buttons.add(createCancelButton());
    return buttons;
  }

  protected JPanel createButtonPanel() {
    JPanel panel = new JPanel();
    ArrayList buttons = createButtons();
    for (int i = 0; i < buttons.size(); i++) {
      panel.add( (Component) buttons.get(i));
    }
    return panel;
  }

  protected JButton createCancelButton() {

    JButton btnCancel = new JButton("取消");
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });

    AbstractAction escapeAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    };
    // Escape goes into the cancel button's WHEN_IN_FOCUSED_WINDOW map, so pressing it anywhere in
    // the window calls cancel, not only when the button has focus.
    KeyStroke escapeStroke = KeyStroke.getKeyStroke('\u001b');
    InputMap inputMap = btnCancel.getInputMap(JComponent.
                                              WHEN_IN_FOCUSED_WINDOW);
    ActionMap actionMap = btnCancel.getActionMap();
    if (inputMap != null && actionMap != null) {
      inputMap.put(escapeStroke, "cancel");
      actionMap.put("cancel", escapeAction);
    }

    return btnCancel;
  }

  public void confirm() {
    accepted = true;
    this.setVisible(false);
  }

  public void cancel() {
    accepted = false;
    this.setVisible(false);
  }

}
