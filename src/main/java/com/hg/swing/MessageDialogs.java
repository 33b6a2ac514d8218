package com.hg.swing;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a longer text, such as generated SQL, in a read-only scrollable area from which it can
 * be copied.
 */
public class MessageDialogs {
  public static void showText(String text) {
    showText("文本", text);
  }

  public static void showText(String title, String text) {
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setFont(new Font("Monospaced", Font.PLAIN, 12));
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    scroll.setPreferredSize(new Dimension(520, 300));
    JOptionPane.showMessageDialog(null, scroll, title, JOptionPane.PLAIN_MESSAGE);
  }
}
