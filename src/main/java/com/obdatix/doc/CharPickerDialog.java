/*
 * Shows a modal dialog listing every character a chosen font can display, 128 per page, and
 * returns the characters the user builds up. pick reuses one static dialog and rescans the font
 * only when the font name changes. loadChars fills the shared buffer and rebuilds the page list.
 * The page list's selection listener copies one page of that buffer into the fixed grid of 128
 * buttons. Grid buttons append to the input field, while toolbar symbols replace its text and
 * confirm at once.
 */
package com.obdatix.doc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 字符选择对话框
 */
public class CharPickerDialog extends InputDialog implements ActionListener {

    /**
     * Number of grid buttons and characters per page; the page offset in the selection listener
     * and the page count in loadChars both depend on it.
     */
    private static final int PAGE_SIZE = 128;
    private JPanel gridPanel; // 字符列表面板
    private com.hg.swing.InputField textInput;
    private JList pageList; // 页码列表
    /**
     * Every character the current font can display, in code order; page p (counting from 0) covers
     * indexes 128*p to 128*p+127.
     */
    private StringBuffer charBuffer = new StringBuffer(); // 字符缓冲区
    private Font font;
    /**
     * Single shared dialog used by pick; it is built when the class is first loaded.
     */
    public static CharPickerDialog instance = new CharPickerDialog();
    /**
     * Name of the font whose characters are in charBuffer, compared in pick to decide whether to
     * rescan.
     */
    private static String currentFontName = "";

    public CharPickerDialog() {
        JPanel panel = new JPanel(new BorderLayout());
        gridPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        gridPanel.setPreferredSize(new Dimension(0, 0));
        panel.add(gridPanel, BorderLayout.CENTER);
        // 输入框
        textInput = new com.hg.swing.InputField();
        textInput.setPreferredSize(new Dimension(0, 32));
        panel.add(textInput, BorderLayout.SOUTH);
        // Shared by all grid buttons: a click appends the button's one-character label to the
        // input field, so blank buttons on the last page append nothing.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textInput.setText(textInput.getText() + ((JButton)e.getSource()).getText());
            }
        };
        for (int i = 0; i < PAGE_SIZE; i++) {
            JButton button = new JButton();
            button.addActionListener(listener);
            button.setBorder(BorderFactory.createEtchedBorder());
            button.setPreferredSize(new Dimension(32, 32));
            gridPanel.add(button);
        }
        com.hg.swing.EditableComboBox pages = new com.hg.swing.EditableComboBox();
        // Placeholder pages 1 to 128, shown until loadChars replaces the model with the real page
        // count.
        for (int i = 0; i < PAGE_SIZE; i++)
            pages.addItem(new Integer(i + 1));
        // 分页列表
        pageList = new JList();
        pageList.setModel(pages.getModel());
        pageList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // With no selection the first page is shown. Example: selecting page 3 gives page
                // 2, so button i shows charBuffer index 256 + i, or nothing once the buffer is
                // shorter.
                int page = 0;
                if ((Integer)((JList)e.getSource()).getSelectedValue() != null)
                    page = ((Integer)((JList)e.getSource()).getSelectedValue()).intValue() - 1;
                for (int i = 0; i < PAGE_SIZE; i++) {
                    JButton b = (JButton)gridPanel.getComponent(i);
                    if (charBuffer.length() > PAGE_SIZE * page + i)
                        b.setText(charBuffer.charAt(PAGE_SIZE * page + i) + "");
                    else
                        b.setText("");
                }
            }
        });

        JSplitPane splitPane = new JSplitPane();
        splitPane.setDividerLocation(60);
        splitPane.setOneTouchExpandable(true);
        splitPane.setLeftComponent(new JScrollPane(pageList));
        splitPane.setRightComponent(panel);
        // 特殊字符
        JToolBar specToolbar = new OverflowToolBar();
        specToolbar.setRollover(true);
        String[] specChars = new String[] { "●", "○", "◆", "◇", "■", "□", "★", "☆", "※", "√", "☐", "☑", "☒" };
        for (int i = 0; i < specChars.length; i++) {
            JButton btn = new JButton(specChars[i]);
            btn.addActionListener(this);
            specToolbar.add(btn);
        }
        getContentPane().add(specToolbar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(630, 400);
        centerOnScreen();
        setTitle("字符");
        // Modal, so setVisible(true) in pick blocks until the dialog is closed.
        setModal(true);
    }

    /**
     * 读取字体可用的字符
     */
    private void loadChars() {
        // Cleared first so no characters of the previous font remain.
        charBuffer.setLength(0);
        // Tests code points 0 up to 65534 against the font and keeps those it can display.
        for (int c = 0; c < 65535; c++)
            if (font.canDisplay((char)c))
                charBuffer.append((char)c);
        for (int i = 0; i < PAGE_SIZE; i++)
            ((JButton)gridPanel.getComponent(i)).setFont(font);
        textInput.setFont(font);
        com.hg.swing.EditableComboBox pages = new com.hg.swing.EditableComboBox();
        // Page count is the buffer length divided by 128, rounded up: 1000 characters give 8
        // pages, and the last page holds 104 characters with its other 24 buttons blank.
        for (int i = 0; i < Math.ceil(charBuffer.length() / (double)PAGE_SIZE); i++)
            pages.addItem(new Integer(i + 1));
        pageList.setModel(pages.getModel());
        // Selecting the first page fires the listener, which fills the grid with the new font's
        // characters.
        pageList.setSelectedIndex(0);
    }

    public void confirm() {
        super.confirm();
    }

    public static String pick(String fontName) {
        // Rescans only on the first call or when a different font name is asked for; otherwise the
        // buffer and pages from the last call are reused.
        if (instance.font == null || !currentFontName.equals(fontName)) {
            currentFontName = fontName;
            instance.font = FontManager.getFont(fontName, Font.PLAIN, 24.0F);
            instance.loadChars();
        }
        // Clears input left over from an earlier pick.
        instance.textInput.setText("");
        instance.setVisible(true);
        // accepted is inherited from InputDialog; if the dialog closes without confirming, null is
        // returned instead of the typed text.
        if (instance.accepted) {
            return instance.textInput.getText();
        }
        return null;
    }

    public void actionPerformed(ActionEvent e) {
        // Replaces rather than appends, so the result is just this one symbol.
        textInput.setText(((JButton)e.getSource()).getText());
        confirm();
    }
}
