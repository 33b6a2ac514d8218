/*
 * Reads the whole HTML text into memory, drops a leading XML declaration and feeds it to the Swing
 * HTML parser, whose callbacks go to a Builder. The Builder keeps nesting counters for bold,
 * italic, underline and pre, the current heading level, the current link and one open paragraph.
 * The paragraph is created lazily by para() and dropped by endPara(). Each text callback becomes a
 * run styled by the counters as they stand at that moment, so tag order decides styling.
 */
package com.obdatix.doc;

import java.awt.Font;
import java.io.Reader;
import java.net.URL;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Reads HTML into a text document: block tags start paragraphs (h1-h6 become outline headings),
 * b/strong, i/em, u and a style the runs, img becomes an inline image (src resolved against the
 * base URL) and title becomes the meta title.
 */
public class HtmlReader {

	/**
	 * With an empty base, resolve keeps every image source exactly as written.
	 */
	public static XDoc read(Reader reader) throws Exception {
		return read(reader, "");
	}

	/** baseUrl resolves relative image sources; "" for none. */
	public static XDoc read(Reader reader, String baseUrl) throws Exception {
		XDoc doc = new XDoc();
		Builder b = new Builder(doc, baseUrl);
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[8192];
		// Reads until read reports the end; the reader is closed here, not by the caller.
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		reader.close();
		// the Swing parser reads an XML declaration (XHTML) as text
		String html = sb.toString().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		// The text is already decoded, so the parser is told to ignore any charset the page
		// declares.
		new ParserDelegator().parse(new java.io.StringReader(html), b, true);
		// A page with no text still gives one empty paragraph, so callers can rely on paraList
		// having an entry.
		if (doc.paraList.isEmpty()) {
			doc.paraList.add(new Paragraph2(doc));
		}
		return doc;
	}

	private static class Builder extends HTMLEditorKit.ParserCallback {
		private final XDoc doc;
		private final String base;
		private Paragraph2 para;
		/**
		 * Counters rather than flags keep nested tags right: for example
		 * <b><strong>x</strong>y</b> leaves y bold because bold only falls to 0 at the outer end
		 * tag; heading is 1 to 6 inside h1 to h6, else 0.
		 */
		private int bold, italic, underline, heading, pre;
		private boolean inTitle, skip;
		private String href = "";
		private final StringBuffer title = new StringBuffer();

		Builder(XDoc doc, String base) {
			this.doc = doc;
			this.base = base == null ? "" : base;
		}

		private boolean isBlock(HTML.Tag t) {
			return t.isBlock() || t == HTML.Tag.LI || t == HTML.Tag.TR || t == HTML.Tag.BR;
		}

		private int headingOf(HTML.Tag t) {
			HTML.Tag[] hs = { HTML.Tag.H1, HTML.Tag.H2, HTML.Tag.H3, HTML.Tag.H4, HTML.Tag.H5, HTML.Tag.H6 };
			for (int i = 0; i < hs.length; i++) {
				if (hs[i] == t) {
					return i + 1;
				}
			}
			return 0;
		}

		/**
		 * Only forgets the paragraph; no new one is made until content arrives, so several block
		 * boundaries in a row add no empty paragraphs.
		 */
		private void endPara() {
			para = null;
		}

		/**
		 * The heading level is fixed when the paragraph is created, that is, from the level
		 * current at its first content.
		 */
		private Paragraph2 para() {
			if (para == null) {
				para = new Paragraph2(doc);
				para.heading = heading;
				doc.paraList.add(para);
			}
			return para;
		}

		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (t == HTML.Tag.TITLE) {
				inTitle = true;
			} else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
				skip = true;
			} else if (t == HTML.Tag.B || t == HTML.Tag.STRONG) {
				bold++;
			} else if (t == HTML.Tag.I || t == HTML.Tag.EM) {
				italic++;
			} else if (t == HTML.Tag.U) {
				underline++;
			} else if (t == HTML.Tag.PRE) {
				pre++;
				endPara();
			} else if (t == HTML.Tag.A) {
				Object h = a.getAttribute(HTML.Attribute.HREF);
				href = h == null ? "" : h.toString();
			} else if (t == HTML.Tag.TD || t == HTML.Tag.TH) {
				// Cells of a row share one paragraph, separated by tabs: <tr><td>a<td>b</tr> gives
				// "a\tb", because the first cell adds no tab.
				if (para != null && para.getText().length() > 0) {
					para().textRun().setText("\t");
				}
			} else if (isBlock(t)) {
				endPara();
				// Non-heading blocks such as p or div set the level back to 0.
				heading = headingOf(t);
			}
		}

		public void handleEndTag(HTML.Tag t, int pos) {
			if (t == HTML.Tag.TITLE) {
				inTitle = false;
				doc.metaMap.put("title", title.toString().trim());
			} else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
				skip = false;
			} else if (t == HTML.Tag.B || t == HTML.Tag.STRONG) {
				bold--;
			} else if (t == HTML.Tag.I || t == HTML.Tag.EM) {
				italic--;
			} else if (t == HTML.Tag.U) {
				underline--;
			} else if (t == HTML.Tag.PRE) {
				pre--;
				endPara();
			} else if (t == HTML.Tag.A) {
				href = "";
			} else if (isBlock(t) && t != HTML.Tag.TD && t != HTML.Tag.TH) {
				endPara();
				heading = 0;
			}
		}

		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (t == HTML.Tag.IMG) {
				Object src = a.getAttribute(HTML.Attribute.SRC);
				if (src == null) {
					return;
				}
				ImageElement img = new ImageElement(doc);
				img.lineColor = null;
				img.src = resolve(src.toString());
				int w = number(a.getAttribute(HTML.Attribute.WIDTH));
				int h = number(a.getAttribute(HTML.Attribute.HEIGHT));
				// Only when both sizes are positive are they used; otherwise the image takes its
				// own size.
				if (w > 0 && h > 0) {
					img.width = w;
					img.height = h;
				} else {
					img.sizeMode = "autosize";
					img.autoSize();
				}
				para().children.add(img);
			} else if (t == HTML.Tag.BR || t == HTML.Tag.HR) {
				// With no open paragraph an empty one is made first, so <br><br> keeps two blank
				// lines.
				if (para == null) {
					para();
				}
				endPara();
			} else if (t == HTML.Tag.META) {
				Object name = a.getAttribute(HTML.Attribute.NAME);
				Object content = a.getAttribute(HTML.Attribute.CONTENT);
				if (name != null && content != null) {
					String n = name.toString().toLowerCase();
					if (n.equals("author") || n.equals("keywords") || n.equals("description")) {
						doc.metaMap.put(n, content.toString());
					}
				}
			}
		}

		public void handleText(char[] data, int pos) {
			String s = new String(data);
			if (inTitle) {
				title.append(s);
				return;
			}
			if (skip) {
				return;
			}
			// Inside pre each newline ends the paragraph: "a\nb" gives two Monospaced paragraphs,
			// "a" and "b".
			if (pre > 0) {
				String[] lines = s.split("\n", -1);
				for (int i = 0; i < lines.length; i++) {
					if (i > 0) {
						endPara();
					}
					addRun(lines[i], "Monospaced");
				}
				return;
			}
			addRun(s, null);
		}

		private void addRun(String s, String fontName) {
			TextElement t = para().textRun();
			t.setText(s);
			// Headings are always bold and grow by (7 - level) * 2 points, so h1 adds 12 and h6
			// adds 2.
			int style = (bold > 0 || heading > 0 ? Font.BOLD : 0) | (italic > 0 ? Font.ITALIC : 0);
			float size = heading > 0 ? TextElement.defaultFontSize + (7 - heading) * 2 : t.font.getSize2D();
			Font f = fontName == null ? t.font : new Font(fontName, Font.PLAIN, t.font.getSize());
			t.font = f.deriveFont(style, size);
			// Links are underlined as well as carrying their href.
			if (underline > 0 || href.length() > 0) {
				t.underline = 1;
			}
			t.href = href;
		}

		private String resolve(String src) {
			// Data URIs and absolute URLs, with ":/" after the first character, pass through
			// unchanged.
			if (base.length() == 0 || src.startsWith("data:") || src.indexOf(":/") > 0) {
				return src;
			}
			try {
				// A base without a scheme is taken as a file path and turned into a file URI; any
				// failure keeps the source as written.
				String b = base.indexOf(":/") > 1 ? base : new java.io.File(base).toURI().toString();
				return new URL(new URL(b), src).toString();
			} catch (Exception e) {
				return src;
			}
		}

		private int number(Object o) {
			try {
				// "120px" gives 120; values such as "50%" fail to parse and give 0.
				return o == null ? 0 : Integer.parseInt(o.toString().replace("px", "").trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
