/*
 * Text field with a trailing icon button that reports edits through a single ChangeListener. The
 * text is remembered when the field gains focus or the button is pressed. A change event fires
 * when Enter is pressed, when focus is lost, or after the button's beforeAction hook runs.
 * Subclasses override getButtonIconName and beforeAction to give the button its own icon and
 * behaviour.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FieldButtonPanel extends JPanel implements FocusListener {
  protected InputField textField;
  protected JButton button;
  protected String text = "";
  /**
   * Holds at most one listener, and fireChange does nothing while it is null. Nothing here
   * compares the remembered text, so events fire even when the text did not change.
   */
  public ChangeListener changeListener;

  public FieldButtonPanel() {
    this("");
  }

  public FieldButtonPanel(String text) {
    setLayout(new BorderLayout());

    textField = new InputField(text);
    // A zero preferred width lets the BorderLayout center give the field whatever width remains,
    // while the height stays that of a normal text field.
    textField.setPreferredSize(new Dimension(0, textField.getPreferredSize().height));
    textField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commitText();
      }
    });
    textField.addFocusListener(this);

    // getButtonIconName is called from the constructor, so an override runs before the subclass's
    // own fields are initialized.
    button = new JButton(Resource.getIcon(getButtonIconName()));
    button.setBorder(BorderFactory.createEmptyBorder());
    button.setRolloverEnabled(true);
    button.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        handleButton();
      }
    });

    add(textField, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
  }

  protected String getButtonIconName() {
    return "three";
  }

  protected void beforeAction() {
  }

  private void rememberText() {
    text = textField.getText();
  }

  private void commitText() {
    fireChange();
  }

  public void focusGained(FocusEvent e) {
    rememberText();
  }

  public void focusLost(FocusEvent e) {
    commitText();
  }

  protected void fireChange() {
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  public InputField getTextField() {
    return textField;
  }

  public void setToolTipText(String text) {
    textField.setToolTipText(text);
    button.setToolTipText(text);
  }

  public void setButtonIcon(Icon icon) {
    button.setIcon(icon);
  }

  protected void handleButton() {
    rememberText();
    beforeAction();
    commitText();
  }
}
