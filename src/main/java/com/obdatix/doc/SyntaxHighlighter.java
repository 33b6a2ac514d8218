/*
 * Turns source text into a list of Paragraph2 objects, one per line, each holding text runs styled
 * by an RSyntaxTextArea tokenizer. highlight takes each run's font, colors and underline from the
 * area. highlightDefault calls it with the TextElement default font, and createScrollEditor builds
 * an editable area with code folding inside a scroll pane.
 */
package com.obdatix.doc;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Converts source code into syntax-highlighted paragraphs using RSyntaxTextArea.
 *
 */
public class SyntaxHighlighter {

    public static ArrayList highlight(XDoc master, String code, String syntax,
            String fontName, int fontSize) {

        RSyntaxTextArea area = new RSyntaxTextArea();
        area.setSyntaxEditingStyle(syntax);
        area.setFont(new Font(fontName, Font.PLAIN, fontSize));
        area.setText(code);

        final ArrayList ret = new ArrayList();

        // A closing line break ends the last line and adds none, as in the plain reading.
        int lines = area.getLineCount() - (code.endsWith("\n") ? 1 : 0);
        for (int i = 0; i < lines; i++) {
            Paragraph2 p = new Paragraph2(master);
            p.outlineType = 4;
            ret.add(p);
            // Tokens form a linked list per line, walked through getNextToken until it returns
            // null.
            Token tok = area.getTokenListForLine(i);
            while (tok != null) {
                // Tokens that are not paintable carry no text to show and produce no run.
                if (tok.isPaintable()) {
                    String lex = tok.getLexeme();
                    // A trailing carriage return from CRLF text is removed; a lexeme that was only
                    // "\r" becomes empty and is skipped below.
                    if (lex.endsWith("\r")) {
                        lex = lex.substring(0, lex.length() - 1);
                    }
                    if (lex.length() > 0) {
                        TextElement elem = p.textRun();
                        elem.font = area.getFontForTokenType(tok.getType());
                        elem.backColor = area.getBackgroundForToken(
                                tok);
                        elem.underline = area.getUnderlineForToken(tok) ? 1 : 0;
                        elem.fontColor = area.getForegroundForToken(tok);
                        elem.setText(lex);
                        if (elem.underline > 0 &&
                                elem.text.startsWith("http://")) {
                            elem.href = elem.text;
                        }
                    }
                }
                tok = tok.getNextToken();

            }
        }
        return ret;
    }

    public static ArrayList highlightDefault(XDoc master, String code,
            String syntax) {
        return highlight(master, code, syntax, TextElement.defaultFont.getName(),
                TextElement.defaultFontSize);
    }

    public static JScrollPane createScrollEditor(String syntaxStyle) {
        RSyntaxTextArea cta = new RSyntaxTextArea();
        cta.setSyntaxEditingStyle(syntaxStyle);
        cta.setCodeFoldingEnabled(true);
        RTextScrollPane sp = new RTextScrollPane(cta);
        return sp;
    }

}
