package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads RTF (through Swing's RTF kit) into a text document: one paragraph per RTF paragraph, one
 * run per character run with its font, size, bold, italic, underline and colour.
 */
public class RtfReader {

	public static XDoc read(InputStream in) throws Exception {
		DefaultStyledDocument sd = new DefaultStyledDocument();
		new RTFEditorKit().read(in, sd, 0);
		XDoc doc = new XDoc();
		Element root = sd.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element pe = root.getElement(i);
			if (i == root.getElementCount() - 1 && pe.getEndOffset() - pe.getStartOffset() <= 1 && i > 0) {
				// the kit always ends the text with an empty paragraph
				break;
			}
			Paragraph2 p = new Paragraph2(doc);
			int align = StyleConstants.getAlignment(pe.getAttributes());
			p.align = align == StyleConstants.ALIGN_CENTER ? "center"
					: align == StyleConstants.ALIGN_RIGHT ? "right"
							: align == StyleConstants.ALIGN_JUSTIFIED ? "justify" : "";
			for (int j = 0; j < pe.getElementCount(); j++) {
				Element re = pe.getElement(j);
				String text = sd.getText(re.getStartOffset(), re.getEndOffset() - re.getStartOffset());
				text = text.replace("\n", "").replace("\r", "");
				if (text.length() == 0) {
					continue;
				}
				AttributeSet a = re.getAttributes();
				TextElement t = p.textRun();
				t.setText(text);
				int style = (StyleConstants.isBold(a) ? Font.BOLD : 0) | (StyleConstants.isItalic(a) ? Font.ITALIC : 0);
				t.font = new Font(StyleConstants.getFontFamily(a), style, StyleConstants.getFontSize(a) * 4 / 3);
				Color c = StyleConstants.getForeground(a);
				if (c != null) {
					t.fontColor = c;
				}
				if (StyleConstants.isUnderline(a)) {
					t.underline = 1;
				}
				t.strikethrough = StyleConstants.isStrikeThrough(a);
			}
			doc.paraList.add(p);
		}
		return doc;
	}
}
