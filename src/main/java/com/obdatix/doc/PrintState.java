package com.obdatix.doc;

import com.hg.swing.BaseShape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

/**
 * Lays a document out into pages and paints them. The body paragraphs (doc.paraList) flow into
 * lines of the paper's print width: text runs break at spaces and between CJK characters,
 * inline elements (tables, images, shapes) sit on the line like large characters, and a line
 * that does not fit the rest of the page starts the next one. An inline element taller than a
 * whole page runs on over the following pages. Floating shapes (doc.shapeList) sit on the page
 * their y falls in (y counted from the first page's print area down through all pages), behind
 * the text when their kind is "back", else in front.
 *
 * All layout is in document units (96 per inch); print scales by doc.scale. While a page is
 * printed, links, tool tips and form inputs found on it are added (in device coordinates) to
 * hrefs, toolTips and inputs, heading paragraphs to doc.heads.
 */
public class PrintState implements Printable {

	protected XDoc doc;

	/**
	 * One Element2 per page, the size of the print area: its children are the page's paragraph
	 * parts (clones holding the runs and inline elements laid on that page) and its floating
	 * shapes.
	 */
	protected ArrayList pages = new ArrayList();

	/** Link areas of the page printed last (text of the BaseShape is the link). */
	public ArrayList<BaseShape> hrefs = new ArrayList<BaseShape>();

	/** Tool tip areas of the page printed last. */
	public ArrayList<BaseShape> toolTips = new ArrayList<BaseShape>();

	/** Form inputs of the page printed last. */
	public ArrayList<MappedShape> inputs = new ArrayList<MappedShape>();

	/** Per page: the placed items (Run, Block) in painting order. */
	private ArrayList content = new ArrayList();

	private boolean firstPageOnly;

	private boolean paintLayers;

	private int pageWidth;

	private int pageHeight;

	/** A piece of a text run on a line; y is the baseline. */
	private static class Run {
		TextElement text;
		String str;
		int x, y, width, ascent, descent;
	}

	/** An element placed with its top left corner at x, y (print area coordinates). */
	private static class Block {
		Control element;
		int x, y;
		boolean inline;
	}

	/** A heading paragraph starting at y on its page. */
	private static class Head {
		Paragraph2 para;
		int x, y;
	}

	public PrintState(XDoc doc) {
		this(doc, false);
	}

	/**
	 * @param firstPageOnly stop the layout after the first page
	 */
	public PrintState(XDoc doc, boolean firstPageOnly) {
		this(doc, firstPageOnly, true);
	}

	/**
	 * @param firstPageOnly stop the layout after the first page
	 * @param paintLayers paint the document's background and foreground boxes (backRect,
	 *            frontRect) on every page
	 */
	public PrintState(XDoc doc, boolean firstPageOnly, boolean paintLayers) {
		this.doc = doc;
		this.firstPageOnly = firstPageOnly;
		this.paintLayers = paintLayers;
		prepare(doc);
		layout();
		doc.pageCount = pages.size();
		doc.print = this;
	}

	/**
	 * Sizes what needs it before the document is laid out or written: every element's auto size,
	 * and the background and foreground boxes to the paper.
	 */
	public static void prepare(XDoc doc) {
		PageSetup paper = doc.getPaper();
		doc.backRect.width = paper.width;
		doc.backRect.height = paper.height;
		doc.frontRect.width = paper.width;
		doc.frontRect.height = paper.height;
		for (int i = 0; i < doc.paraList.size(); i++) {
			autoSize((DocNode) doc.paraList.get(i));
		}
		for (int i = 0; i < doc.shapeList.size(); i++) {
			autoSize((DocNode) doc.shapeList.get(i));
		}
	}

	private static void autoSize(DocNode node) {
		for (int i = 0; i < node.children.size(); i++) {
			if (node.children.get(i) instanceof DocNode) {
				autoSize((DocNode) node.children.get(i));
			}
		}
		if (node instanceof Element2) {
			((Element2) node).autoSize();
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * The background box painted alone on a transparent page-sized image at doc.scale, or null
	 * when it paints nothing.
	 */
	public BufferedImage getBackground() {
		PageSetup paper = doc.getPaper();
		BufferedImage img = new BufferedImage(Math.max(1, paper.getScaledWidth()), Math.max(1, paper.getScaledHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		ImageUtil.applyRenderHints(g);
		g.scale(doc.scale, doc.scale);
		doc.backRect.paint(g);
		g.dispose();
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if ((img.getRGB(x, y) >>> 24) != 0) {
					return img;
				}
			}
		}
		return null;
	}

	/**
	 * A document holding only page i: the same paper, meta data and fixed boxes, the page's
	 * paragraph parts as body and its floating shapes.
	 */
	public XDoc getPageDoc(int i) {
		XDoc page = new XDoc();
		page.setPaper(doc.getPaper());
		page.metaMap.putAll(doc.metaMap);
		page.backRect = doc.backRect;
		page.frontRect = doc.frontRect;
		Element2 box = (Element2) pages.get(i);
		for (int j = 0; j < box.children.size(); j++) {
			Object o = box.children.get(j);
			if (o instanceof Paragraph2) {
				page.paraList.add(o);
			} else {
				page.shapeList.add(o);
			}
		}
		return page;
	}

	// ------------------------------------------------------------------ layout

	private ArrayList current;

	private Element2 currentBox;

	private int top;

	private void newPage() {
		current = new ArrayList();
		content.add(current);
		currentBox = new Element2(doc);
		currentBox.width = pageWidth;
		currentBox.height = pageHeight;
		currentBox.lineColor = null;
		currentBox.fillColor = null;
		pages.add(currentBox);
		top = 0;
	}

	private boolean full() {
		return firstPageOnly && pages.size() > 1;
	}

	private void layout() {
		PageSetup paper = doc.getPaper();
		pageWidth = paper.getPrintWidth();
		pageHeight = Math.max(1, paper.getPrintHeight());
		newPage();
		for (int i = 0; i < doc.paraList.size() && !full(); i++) {
			Object o = doc.paraList.get(i);
			if (o instanceof Paragraph2) {
				layoutParagraph((Paragraph2) o);
			} else if (o instanceof Control) {
				Paragraph2 p = new Paragraph2(doc);
				p.children.add(o);
				layoutParagraph(p);
			}
		}
		if (firstPageOnly) {
			while (pages.size() > 1) {
				pages.remove(pages.size() - 1);
				content.remove(content.size() - 1);
			}
		}
		placeShapes();
	}

	/** One breakable piece: a word of a run (with its trailing spaces) or an inline element. */
	private static class Piece {
		TextElement text;
		String str;
		Control element;
		int width, ascent, descent;
		boolean newLine;
	}

	private void layoutParagraph(Paragraph2 para) {
		ArrayList pieces = new ArrayList();
		Graphics2D g = DocConstants.measureGraphics;
		Font lastFont = defaultFont();
		for (int i = 0; i < para.children.size(); i++) {
			Object o = para.children.get(i);
			if (o instanceof TextElement) {
				TextElement te = (TextElement) o;
				Font font = te.font != null ? te.font : defaultFont();
				lastFont = font;
				FontMetrics fm = g.getFontMetrics(font);
				String s = te.text != null ? te.text : "";
				int start = 0;
				for (int k = 0; k <= s.length(); k++) {
					boolean end = k == s.length();
					char c = end ? 0 : s.charAt(k);
					boolean cut = end || c == '\n' || (isWide(c) && k > start)
							|| (k > start && s.charAt(k - 1) == ' ' && c != ' ')
							|| (k > start && isWide(s.charAt(k - 1)) && c != ' ');
					if (cut && k > start) {
						pieces.add(textPiece(te, s.substring(start, k), fm));
						start = k;
					}
					if (!end && c == '\n') {
						Piece br = textPiece(te, "", fm);
						br.newLine = true;
						pieces.add(br);
						start = k + 1;
					}
				}
			} else if (o instanceof Control) {
				Control c = (Control) o;
				Piece p = new Piece();
				p.element = c;
				p.width = c.width;
				p.ascent = c.height;
				pieces.add(p);
			}
		}
		FontMetrics fm = g.getFontMetrics(lastFont);
		int indent = para.indent;
		int i = 0;
		boolean firstLine = true;
		Paragraph2 part = null;
		do {
			int avail = pageWidth - (firstLine ? indent : 0);
			ArrayList line = new ArrayList();
			int w = 0;
			while (i < pieces.size()) {
				Piece p = (Piece) pieces.get(i);
				if (p.newLine) {
					i++;
					break;
				}
				if (w + trimmedWidth(p, g) > avail && line.size() > 0) {
					break;
				}
				if (p.text != null && trimmedWidth(p, g) > avail) {
					// a word wider than the line is cut at the character that overflows
					Piece rest = splitPiece(p, avail - w, g);
					if (rest != null) {
						pieces.add(i + 1, rest);
					}
				}
				line.add(p);
				w += p.width;
				i++;
			}
			int ascent = fm.getAscent();
			int descent = fm.getDescent() + fm.getLeading();
			if (line.size() > 0) {
				ascent = 0;
				descent = 0;
			}
			int textWidth = 0;
			for (int k = 0; k < line.size(); k++) {
				Piece p = (Piece) line.get(k);
				ascent = Math.max(ascent, p.ascent);
				descent = Math.max(descent, p.descent);
				textWidth += k == line.size() - 1 ? trimmedWidth(p, g) : p.width;
			}
			int height = ascent + descent;
			if (top + height > pageHeight && top > 0) {
				newPage();
				part = null;
				if (full()) {
					return;
				}
			}
			if (part == null) {
				part = (Paragraph2) para.clone();
				currentBox.children.add(part);
				if (isHeading(para)) {
					Head h = new Head();
					h.para = para;
					h.y = top;
					current.add(h);
				}
			}
			int x = firstLine ? indent : 0;
			String align = para.align != null ? para.align : "";
			if (align.equals("center")) {
				x += (avail - textWidth) / 2;
			} else if (align.equals("right")) {
				x += avail - textWidth;
			}
			int lineTop = top;
			ArrayList blocks = new ArrayList();
			for (int k = 0; k < line.size(); k++) {
				Piece p = (Piece) line.get(k);
				if (p.element != null) {
					Block b = new Block();
					b.element = p.element;
					b.x = x;
					b.y = lineTop + ascent - p.ascent;
					b.inline = true;
					current.add(b);
					blocks.add(b);
					part.children.add(p.element);
				} else {
					Run r = new Run();
					r.text = p.text;
					r.str = p.str;
					r.x = x;
					r.y = lineTop + ascent;
					r.width = p.width;
					r.ascent = p.ascent;
					r.descent = p.descent;
					current.add(r);
					if (!part.children.contains(p.text)) {
						part.children.add(p.text);
					}
				}
				x += p.width;
			}
			top += height;
			// an element taller than the rest of the page runs on over the next pages
			int shift = 0;
			while (top > pageHeight) {
				newPage();
				if (full()) {
					return;
				}
				part = null;
				top -= pageHeight;
				shift += pageHeight;
				for (int k = 0; k < blocks.size(); k++) {
					Block b = (Block) blocks.get(k);
					if (b.y + b.element.height - shift > 0) {
						Block c = new Block();
						c.element = b.element;
						c.x = b.x;
						c.y = b.y - shift;
						c.inline = true;
						current.add(c);
						currentBox.children.add(b.element);
					}
				}
			}
			firstLine = false;
		} while (i < pieces.size() && !full());
		if (para.pageBreak && !full()) {
			newPage();
		}
	}

	private static Font defaultFont() {
		return new Font("Dialog", Font.PLAIN, 16);
	}

	private static boolean isWide(char c) {
		return c >= 0x2e80;
	}

	private static Piece textPiece(TextElement te, String s, FontMetrics fm) {
		Piece p = new Piece();
		p.text = te;
		p.str = s;
		p.width = fm.stringWidth(s);
		p.ascent = fm.getAscent();
		p.descent = fm.getDescent() + fm.getLeading();
		return p;
	}

	/** The width without trailing spaces (what a piece needs at the end of a line). */
	private static int trimmedWidth(Piece p, Graphics2D g) {
		if (p.text == null || !p.str.endsWith(" ")) {
			return p.width;
		}
		String s = p.str;
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == ' ') {
			e--;
		}
		return g.getFontMetrics(p.text.font != null ? p.text.font : defaultFont()).stringWidth(s.substring(0, e));
	}

	/** Cuts p to what fits in width (at least one character); returns the rest or null. */
	private static Piece splitPiece(Piece p, int width, Graphics2D g) {
		FontMetrics fm = g.getFontMetrics(p.text.font != null ? p.text.font : defaultFont());
		int n = 1;
		while (n < p.str.length() && fm.stringWidth(p.str.substring(0, n + 1)) <= width) {
			n++;
		}
		if (n >= p.str.length()) {
			return null;
		}
		Piece rest = textPiece(p.text, p.str.substring(n), fm);
		p.str = p.str.substring(0, n);
		p.width = fm.stringWidth(p.str);
		return rest;
	}

	private static boolean isHeading(Paragraph2 p) {
		return p.headingLevel > 0;
	}

	/**
	 * Floating shapes go to the page their y falls in, counted down from the first page's print
	 * area.
	 */
	private void placeShapes() {
		for (int i = 0; i < doc.shapeList.size(); i++) {
			Object o = doc.shapeList.get(i);
			if (!(o instanceof Control)) {
				continue;
			}
			Control c = (Control) o;
			int page = c.y >= 0 ? c.y / pageHeight : 0;
			if (page >= content.size()) {
				if (firstPageOnly) {
					continue;
				}
				while (page >= content.size()) {
					newPage();
				}
			}
			Block b = new Block();
			b.element = c;
			b.x = c.x;
			b.y = c.y - page * pageHeight;
			ArrayList list = (ArrayList) content.get(page);
			if ("back".equals(c.kind)) {
				list.add(0, b);
			} else {
				list.add(b);
			}
			((Element2) pages.get(page)).children.add(c);
		}
	}

	// ------------------------------------------------------------------ paint

	/**
	 * Paints page pageIndex at doc.scale with the paper's top left corner at the origin (the
	 * page format is not used).
	 */
	public int print(Graphics graphics, PageFormat format, int pageIndex) {
		if (pageIndex < 0 || pageIndex >= content.size()) {
			return NO_SUCH_PAGE;
		}
		doc.viewPageNo = pageIndex + 1;
		doc.viewPageCount = content.size();
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.scale(doc.scale, doc.scale);
			PageSetup paper = doc.getPaper();
			if (paintLayers) {
				paintElement(g, doc.backRect, doc.backRect.x, doc.backRect.y);
			}
			g.translate(paper.getLeftMargin(), paper.getTopMargin());
			ArrayList list = (ArrayList) content.get(pageIndex);
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				if (o instanceof Run) {
					paintRun(g, (Run) o);
				} else if (o instanceof Block) {
					Block b = (Block) o;
					Graphics2D g2 = (Graphics2D) g.create();
					if (b.inline) {
						g2.clipRect(-1, -1, pageWidth + 2, pageHeight + 2);
					}
					paintElement(g2, b.element, b.x, b.y);
					g2.dispose();
				} else if (o instanceof Head) {
					addHeading((Head) o, g, pageIndex);
				}
			}
			g.translate(-paper.getLeftMargin(), -paper.getTopMargin());
			if (paintLayers) {
				paintElement(g, doc.frontRect, doc.frontRect.x, doc.frontRect.y);
			}
		} finally {
			g.dispose();
		}
		return PAGE_EXISTS;
	}

	/** Paints c with its top left corner at x, y. */
	private void paintElement(Graphics2D g, Control c, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x - c.x, y - c.y);
		try {
			c.paint(g2);
		} finally {
			g2.dispose();
		}
	}

	private void paintRun(Graphics2D g, Run r) {
		TextElement te = r.text;
		Font font = te.font != null ? te.font : defaultFont();
		if (te.backColor != null) {
			g.setColor(te.backColor);
			g.fillRect(r.x, r.y - r.ascent, r.width, r.ascent + r.descent);
		}
		g.setFont(font);
		g.setColor(te.fontColor != null ? te.fontColor : Color.BLACK);
		String s = r.str.replace('\t', ' ');
		if (s.trim().length() > 0) {
			g.drawString(s, r.x, r.y);
		}
		if (te.underline > 0) {
			g.drawLine(r.x, r.y + 2, r.x + r.width, r.y + 2);
		}
		Rectangle area = new Rectangle(r.x, r.y - r.ascent, r.width, r.ascent + r.descent);
		if (te.href != null && te.href.length() > 0) {
			hrefs.add(new BaseShape(te.href, device(g, area)));
		}
	}

	private static Shape device(Graphics2D g, Rectangle r) {
		return g.getTransform().createTransformedShape(r).getBounds();
	}

	private void addHeading(Head h, Graphics2D g, int page) {
		Rectangle r = device(g, new Rectangle(0, h.y, 1, 1)).getBounds();
		Heading head = new Heading(h.para, page, r.x, r.y);
		doc.heads.add(head);
	}
}
