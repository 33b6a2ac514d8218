package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * A text value with a button beside it (BorderLayout: the text in the centre, the button east).
 * An edit of the text tells changeListener on Enter or when the text loses the focus changed;
 * what the button does is up to the subclass, through buttonPressed.
 */
public class TextButtonPanel extends JPanel implements EditableText {
  protected JTextComponent textField;
  protected JButton button;
  public ChangeListener changeListener;
  private String focusText = "";

  /**
   * @param multiLine a wrapping text area in a scroll pane instead of a single-line field
   */
  protected TextButtonPanel(String value, boolean multiLine, String iconName) {
    setLayout(new BorderLayout());
    if (multiLine) {
      JTextArea area = new JTextArea(value);
      area.setLineWrap(true);
      textField = area;
      add(new JScrollPane(area), BorderLayout.CENTER);
    }
    else {
      InputField field = new InputField(value);
      field.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fireChange();
        }
      });
      textField = field;
      add(field, BorderLayout.CENTER);
    }
    textField.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        focusText = textField.getText();
      }

      public void focusLost(FocusEvent e) {
        if (!focusText.equals(textField.getText())) {
          fireChange();
        }
      }
    });
    button = new JButton(Resource.getIcon(iconName));
    button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    button.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        ((TextButtonPanel) source).buttonPressed();
      }
    });
    add(button, BorderLayout.EAST);
  }

  /**
   * Runs when the button is pressed; empty here.
   */
  protected void buttonPressed() {
  }

  public String getValue() {
    return textField.getText();
  }

  public void setValue(String value) {
    textField.setText(value);
  }

  public JTextComponent getTextField() {
    return textField;
  }

  public JButton getButton() {
    return button;
  }

  protected void fireChange() {
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }
}
