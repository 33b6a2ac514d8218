package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The RSyntaxTextArea side of SyntaxHelper, kept apart so that SyntaxHelper loads without the
 * library: source code as coloured paragraphs, and a code editor.
 */
class SyntaxSupport {

	/** One paragraph per line, one run per token in the default scheme's colour and style. */
	static ArrayList createLines(XDoc doc, String text, String syntax, String fontName, int fontSize)
			throws Exception {
		RSyntaxDocument sd = new RSyntaxDocument(syntax);
		sd.insertString(0, text.replace("\r", ""), null);
		SyntaxScheme scheme = new SyntaxScheme(true);
		Font font = new Font(fontName.length() > 0 ? fontName : "Monospaced", Font.PLAIN, fontSize);
		ArrayList list = new ArrayList();
		Element root = sd.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Paragraph2 p = new Paragraph2(doc);
			list.add(p);
			for (Token t = sd.getTokenListForLine(i); t != null && t.isPaintable(); t = t.getNextToken()) {
				TextElement run = p.textRun();
				run.setText(t.getLexeme());
				Style st = scheme.getStyle(t.getType());
				run.fontColor = st.foreground != null ? st.foreground : Color.BLACK;
				run.font = st.font != null ? font.deriveFont(st.font.getStyle()) : font;
			}
		}
		return list;
	}

	/** A code editor for the syntax (a mime type such as "text/java"). */
	static JScrollPane createScrollPane(String syntax) {
		RSyntaxTextArea area = new RSyntaxTextArea();
		area.setSyntaxEditingStyle(syntax);
		return new RTextScrollPane(area);
	}
}
