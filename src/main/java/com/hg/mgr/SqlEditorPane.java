/*
 * A text pane for SQL that can recolour its whole content, giving keywords, operators, string
 * literals, comments and plain text their own foreground colour. highlight reads the text, clears
 * the pane and appends it back segment by segment with the matching style, uppercasing everything
 * outside strings and comments. The document re-runs highlight after a typed space or semicolon or
 * after any removal, but only while autoHighlight is set and no highlight is running. The updating
 * flag also keeps the rebuild's own edits out of the undo history, which Ctrl+Z and Ctrl+Y drive.
 */
package com.hg.mgr;

import com.hg.sql.SqlText;
import com.hg.swing.ToolAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;

public class SqlEditorPane extends JTextPane {
    SimpleAttributeSet plainStyle; // 一般文本风格
    SimpleAttributeSet identifierStyle; // 标识符
    SimpleAttributeSet stringStyle; // 字符串
    SimpleAttributeSet keywordStyle; // 保留字
    SimpleAttributeSet commentStyle; // 注释
    SimpleAttributeSet operatorStyle; // 运算符

    protected UndoableSqlDocument document;
    /**
     * True while highlight rebuilds the text. It stops the document from starting a nested
     * highlight and from recording the rebuild's edits for undo.
     */
    protected boolean updating = false;
    /**
     * Off by default. While it is false, text is recoloured only when highlight is called
     * directly.
     */
    protected boolean autoHighlight = false;

    public SqlEditorPane() {
        super();

        this.initStyles();

        // The document keeps a reference back to this pane so its edit hooks can read
        // autoHighlight and updating.
        this.document = new UndoableSqlDocument(this);
        this.setDocument(document);

        KeyStroke undo = KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                InputEvent.CTRL_MASK);
        KeyStroke redo = KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                InputEvent.CTRL_MASK);

        // Undo with nothing left to undo throws, and the exception is swallowed, so the key press
        // simply does nothing.
        ToolAction undoAction = new ToolAction("undo", null, this) {
            public void actionPerformed(ActionEvent e) {
                try {
                    document.getUndoManager().undo();
                } catch (Exception ex) {}
            }
        };

        ToolAction redoAction = new ToolAction("undo", null, this) {
            public void actionPerformed(ActionEvent e) {
                try {
                    document.getUndoManager().redo();
                } catch (Exception ex) {}
            }
        };

        // Bound with WHEN_IN_FOCUSED_WINDOW, so the keys act whenever the window holding the pane
        // has focus, even if another component in it is focused.
        registerKeyboardAction(undoAction, "undo", undo,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(redoAction, "redo", redo,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected void highlight() {
        // Set before setText, so clearing and re-appending the text start no nested highlight and
        // add no undo edits.
        this.updating = true;
        String content = this.getText();
        // The caret offset is saved here and restored at the end, so it keeps its position in the
        // rebuilt text.
        int cur = this.getCaretPosition();
        // Clearing leaves the caret at 0, and each append helper inserts at the caret, so segments
        // are written back in order.
        this.setText(""); // 删除所有文本

        if (content.length() > 0) {
            // cp marks the start of the part of content not yet written back.
            int cp = 0;
            int pp = 0;
            int i;
            // inString is true inside a literal. quoted means the last character was a quote
            // inside a literal, which either closes it or, if another quote follows, is an escaped
            // quote. scanned false means text before an opening quote still has to be written.
            boolean inString = false;
            boolean quoted = false;
            boolean scanned = true;
            char ch = ' ';

            for (i = 0; i < content.length(); i++) {
                ch = content.charAt(i);

                // A non-quote after a pending quote closes the literal. For a 'it''s' b, the span
                // 'it''s' is written as a string when the space after it is reached, and cp moves
                // to that space.
                if (ch != '\'' && quoted) {
                    if (inString) {
                        this.appendString(content.substring(cp, i));
                        cp = i;
                        scanned = true;
                    }

                    quoted = false;
                    inString = false;
                }

                if (ch == '\'') { // 判断字符串
                    if (!inString) { // 字符串起始
                        if (!inString) {
                            scanned = false;
                        }

                        inString = true;
                    } else { // 字符串中间
                        // A second quote directly after the first resets quoted, so '' inside a
                        // literal keeps the literal open.
                        if (quoted) {
                            quoted = false; // 两个连续引号
                        } else {
                            quoted = true;
                        }
                    }
                } else {
                    if (!inString && ch == '(') {
                        pp++;
                    } else if (!inString && ch == ')') {
                        pp--;
                    }
                }

                if (inString) {
                    // At an opening quote, text from cp up to the quote is written as uppercase
                    // tokens and cp moves onto the quote, so the quote belongs to the string
                    // segment.
                    if (!scanned) {
                        String text = content.substring(cp, i); // 前面是字符串
                        this.appendTokens(text.toUpperCase());
                        cp = i;
                        scanned = true;
                    }
                }

                // -- outside a literal writes the pending tokens, then the comment up to and
                // including the next newline. i is set to that newline so the loop resumes after
                // it, or to the end when no newline follows.
                if (!inString && (ch == '-')
                        && (content.length() > i + 1)
                        && (content.charAt(i + 1) == '-')) {
                    String text = content.substring(cp, i);
                    this.appendTokens(text.toUpperCase());

                    if ((content.indexOf('\n', i + 1) >= 0)) { // 注释
                        this.appendComment(content.substring(i, content
                                .indexOf('\n', i + 1) + 1));
                        i = content.indexOf('\n', i + 1);
                        cp = i + 1;
                    } else {
                        this.appendComment(content.substring(i));
                        i = content.length();
                        cp = i;
                    }
                }

                if (!inString && (ch == '/')
                        && (content.length() > i + 1)
                        && (content.charAt(i + 1) == '*')) {
                    String text = content.substring(cp, i);
                    this.appendTokens(text.toUpperCase());

                    if ((content.indexOf("*/", i + 1) >= 0)) {
                        this.appendComment(content.substring(i, content
                                .indexOf("*/", i + 1) + 2));
                        i = content.indexOf("*/", i + 1) + 1;
                        cp = i + 1;
                    } else {
                        this.appendComment(content.substring(i));
                        i = content.length();
                        cp = i;
                    }
                }
            }

            // Whatever remains after the loop is written as a string if a literal is still open,
            // including one whose closing quote is the last character. Otherwise it is written as
            // uppercase tokens.
            if (cp < content.length()) {
                if (inString) {
                    this.appendString(content.substring(cp));
                } else {
                    String text = content.substring(cp).toUpperCase();
                    this.appendTokens(text);
                }
            }
        }

        this.setCaretPosition(cur);
        this.updating = false;
    }

    /**
     * Each append helper sets the input attributes and replaces the empty selection at the caret,
     * so the text is inserted there in that style.
     */
    private void appendString(String text) {
        this.setCharacterAttributes(this.stringStyle, false);
        this.replaceSelection(text);
    }

    private void appendComment(String text) {
        this.setCharacterAttributes(this.commentStyle, false);
        this.replaceSelection(text);
    }

    private void appendKeyword(String word) {
        this.setCharacterAttributes(this.keywordStyle, false);
        this.replaceSelection(word);
    }

    private void appendOperator(char ch) {
        this.setCharacterAttributes(this.operatorStyle, false);
        this.replaceSelection(String.valueOf(ch));
    }

    private void appendPlain(String text) {
        this.setCharacterAttributes(this.plainStyle, false);
        this.replaceSelection(text);
    }

    /**
     * Splits text into keywords, single-character operators and plain runs. At each index every
     * keyword is tried, then every operator, and the plain text between matches is flushed from
     * pt.
     */
    private void appendTokens(String text) {
        int pt = 0;
        int i, k;
        char ch;

        for (i = 0; i < text.length(); i++) {
            boolean masked = false;
            for (k = 0; k < SqlText.keywords.length; k++) {
                if ((i + SqlText.keywords[k].length()) <= text.length()) {
                    String segment = text.substring(i, i
                            + SqlText.keywords[k].length());

                    // A keyword matches only as a whole word, because the characters before and
                    // after it must not be letters or digits. If SELECT were in the list, it would
                    // match in SELECT A but not in SELECTED.
                    if (segment.equals(SqlText.keywords[k])
                            && (i <= 0 || (!Character.isLetter(text.charAt(i - 1)) && !Character
                                    .isDigit(text.charAt(i - 1))))
                            && ((i
                                    + SqlText.keywords[k].length() >= text.length()) || (!Character
                                    .isLetter(text.charAt(i
                                            + SqlText.keywords[k].length())) && !Character
                                    .isDigit(text.charAt(i
                                            + SqlText.keywords[k].length()))))) {
                        if (pt < i) {
                            this.appendPlain(text.substring(pt, i));
                        }

                        // After a match, i points past the keyword, and the remaining keywords and
                        // then the operators are tried from that new position.
                        i += SqlText.keywords[k].length();
                        pt = i;
                        this.appendKeyword(SqlText.keywords[k]);
                        masked = true;
                    }
                }
            }

            if (i < text.length()) {
                for (k = 0; k < SqlText.operators.length; k++) {
                    if (i < text.length()
                            && (text.charAt(i) == SqlText.operators[k])) {
                        if (pt < i) {
                            this.appendPlain(text.substring(pt, i));
                        }

                        i++;
                        pt = i;
                        ch = text.charAt(i - 1);
                        this.appendOperator(ch);
                        masked = true;
                    }
                }
            }

            // Steps back one so the loop's increment lands on the first character not yet
            // consumed. After a six-letter keyword at 0 with no operator at 6, i becomes 5 and the
            // loop continues at 6.
            if (masked)
                i--;
        }

        if (pt < text.length()) {
            this.appendPlain(text.substring(pt));
        }
    }

    /**
     * Plain text and identifiers are black, strings red, keywords blue, comments dark green and
     * operators grey.
     */
    private void initStyles() {
        this.plainStyle = new SimpleAttributeSet();
        this.plainStyle.addAttribute(StyleConstants.Foreground, Color.BLACK);

        this.identifierStyle = new SimpleAttributeSet();
        this.identifierStyle
                .addAttribute(StyleConstants.Foreground, Color.BLACK);

        this.stringStyle = new SimpleAttributeSet();
        this.stringStyle.addAttribute(StyleConstants.Foreground, Color.RED);

        this.keywordStyle = new SimpleAttributeSet();
        this.keywordStyle.addAttribute(StyleConstants.Foreground, Color.BLUE);

        this.commentStyle = new SimpleAttributeSet();
        this.commentStyle.addAttribute(StyleConstants.Foreground, new Color(0,
                128, 0));

        this.operatorStyle = new SimpleAttributeSet();
        this.operatorStyle.addAttribute(StyleConstants.Foreground, Color.GRAY);
    }

    /**
     * Shows the pane inside a scroll pane in a new frame.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new JScrollPane(new SqlEditorPane()));
        frame.setVisible(true);
    }

    /**
     * Styled document that records undoable edits and calls back into its pane to re-highlight
     * after edits.
     */
    static class UndoableSqlDocument extends DefaultStyledDocument {
        private UndoManager undoManager;
        final SqlEditorPane pane;

        public UndoableSqlDocument(SqlEditorPane pane) {
            super();
            this.pane = pane;
            this.undoManager = new UndoManager();
            this.addUndoableEditListener(new UndoEditListener());
        }

        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            super.insertString(offs, str, a);

            // Only a typed space or semicolon triggers highlighting, so a word is recoloured once
            // it is finished rather than after each letter.
            if (str.equals(" ") || str.equals(";")) {
                if (pane.autoHighlight && !pane.updating) {
                    pane.highlight();
                }
            }
        }

        public void remove(int offset, int length) throws BadLocationException {
            super.remove(offset, length);

            // Any removal re-highlights, whatever its length.
            if (pane.autoHighlight && !pane.updating) {
                pane.highlight();
            }
        }

        public UndoManager getUndoManager() {
            return this.undoManager;
        }

        class UndoEditListener implements UndoableEditListener {
            public UndoEditListener() {
                try {
                    undoManager.die();
                } catch (Exception e) {
                }
            }

            public void undoableEditHappened(UndoableEditEvent evt) {
                // Edits made during highlight are dropped, so undo steps back through the user's
                // typing rather than through the rebuild.
                if (!pane.updating) {
                    undoManager.addEdit(evt.getEdit());
                }
            }
        }
    }
}
