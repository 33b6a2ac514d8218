package com.obdatix.doc;

import com.hg.swing.BaseShape;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lays a document out into pages and paints them. The body paragraphs (doc.paraList) are broken
 * into lines of the paper's print width (Paragraph2.layout; inline elements such as tables and
 * images sit on the lines), and a line that does not fit the rest of the page starts the next
 * one; a paragraph with pageBreak ends its page. A line taller than a whole page (a large
 * inline element) runs on over the following pages, clipped to each page's print area; a table on
 * it breaks between rows, a row that does not fit wholly goes to the next page. Floating shapes
 * (doc.shapeList) sit on the page their y falls in (y counted from the first page's print area
 * down through all pages), behind the text when their kind is "bottom", else in front.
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

	/** Per page: the placed items (Line, Block, Head) in painting order. */
	private ArrayList content = new ArrayList();

	private boolean firstPageOnly;

	private boolean paintLayers;

	private int pageWidth;

	private int pageHeight;

	/** A laid-out line with its top left corner at x, y (print area coordinates). */
	private static class Line {
		TextLine line;
		Paragraph2 para;
		int x, y;
		/** The rest of a line begun on an earlier page. */
		boolean continued;
		/** Where the page cuts the line off (print area y): above a table row that goes on. */
		int bottom = Integer.MAX_VALUE;
	}

	/** A floating shape placed with its top left corner at x, y (print area coordinates). */
	private static class Block {
		Control element;
		int x, y;
	}

	/** A heading paragraph starting at y on its page. */
	private static class Head {
		Paragraph2 para;
		int y;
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
		// Without a document (ExcelExporter2 sets it later) there is nothing to lay out yet.
		if (doc == null) {
			return;
		}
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

	/**
	 * The lines that print paints on page i, each line's y its top in the print area (the lines
	 * the ppt, xls and csv writers place).
	 */
	protected ArrayList getPageLines(int i) {
		ArrayList ret = new ArrayList();
		ArrayList list = (ArrayList) content.get(i);
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j) instanceof Line && !((Line) list.get(j)).continued) {
				Line l = (Line) list.get(j);
				l.line.y = l.y;
				ret.add(l.line);
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------ layout

	private ArrayList current;

	private Element2 currentBox;

	private int top;

	/** The paragraph laid out last has pageBreak: the next one starts a new page. */
	private boolean breakNext;

	private void newPage() {
		current = new ArrayList();
		content.add(current);
		currentBox = new EmptyBlock(doc);
		currentBox.width = pageWidth;
		currentBox.height = pageHeight;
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

	private void layoutParagraph(Paragraph2 para) {
		if (breakNext && top > 0) {
			newPage();
			if (full()) {
				return;
			}
		}
		breakNext = para.pageBreak;
		ArrayList lines = para.layout(DocConstants.measureGraphics, pageWidth);
		Paragraph2 part = null;
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = (TextLine) lines.get(i);
			if (top + line.height > pageHeight && top > 0) {
				newPage();
				if (full()) {
					return;
				}
				part = null;
			}
			if (part == null) {
				part = (Paragraph2) para.clone();
				// the first line's items hold the prefix already
				part.prefix = "";
				currentBox.children.add(part);
				if (para.heading > 0 && i == 0) {
					Head h = new Head();
					h.para = para;
					h.y = top;
					current.add(h);
				}
			}
			part.children.addAll(line.items);
			Line l = new Line();
			l.line = line;
			l.para = para;
			l.x = lineLeft(line);
			l.y = top;
			current.add(l);
			top += line.height;
			// a line taller than the rest of the page (a large inline element) runs on over the
			// next pages, a table on it from the first row that does not fit wholly
			int shift = 0;
			Line last = l;
			while (top > pageHeight) {
				last.bottom = pageEnd(line, last.y);
				// newPage starts top at 0; the line goes on for what is left of it
				int rest = top - last.bottom;
				newPage();
				if (full()) {
					return;
				}
				part = null;
				top = rest;
				shift += last.bottom;
				Line c = new Line();
				c.line = line;
				c.para = para;
				c.x = l.x;
				c.y = l.y - shift;
				c.continued = true;
				current.add(c);
				last = c;
			}
		}
	}

	/**
	 * Where the page ends for a line with its top at y that runs past it: above the first table
	 * row on the line that does not lie wholly within the page (the rows PageLayouter collects for
	 * a page), else at the page's foot.
	 */
	private int pageEnd(TextLine line, int y) {
		int end = pageHeight;
		for (int i = 0; i < line.items.size(); i++) {
			if (line.items.get(i) instanceof QueryItem) {
				QueryItem table = (QueryItem) line.items.get(i);
				// as TextLine.paint places it, on the line's baseline
				int tableTop = y + line.ascent - table.height;
				for (int j = 0; j < table.children.size(); j++) {
					Element2 cell = (Element2) table.children.get(j);
					int cellTop = tableTop + cell.y;
					if (cellTop > 0 && cellTop < end && cellTop + cell.height > end) {
						end = cellTop;
					}
				}
			}
		}
		return end;
	}

	/** The line's left edge in the print area: its indent and the paragraph's alignment. */
	private int lineLeft(TextLine line) {
		int x = line.x;
		if (line.align.equals("center")) {
			x += (pageWidth - line.x - line.width) / 2;
		} else if (line.align.equals("right")) {
			x += pageWidth - line.x - line.width;
		}
		return x;
	}

	/**
	 * Floating shapes go to the page their y falls in, counted down from the first page's print
	 * area.
	 */
	private void placeShapes() {
		// per page, how many "bottom" shapes are already in front of the page's lines
		HashMap backs = new HashMap();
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
			if ("bottom".equals(c.kind)) {
				Integer n = (Integer) backs.get(Integer.valueOf(page));
				int at = n != null ? n.intValue() : 0;
				list.add(at, b);
				backs.put(Integer.valueOf(page), Integer.valueOf(at + 1));
			} else {
				list.add(b);
			}
			// the page's box (read by the ppt, xls and csv writers and getPageDoc) holds the shape at
			// its place on that page
			Control placed = c;
			if (page > 0) {
				placed = (Control) c.clone();
				placed.children = c.children;
				placed.y = b.y;
				if (placed instanceof LineElement) {
					((LineElement) placed).y1 -= page * pageHeight;
					((LineElement) placed).y2 -= page * pageHeight;
				}
			}
			((Element2) pages.get(page)).children.add(placed);
		}
	}

	// ------------------------------------------------------------------ paint

	/**
	 * Paints page pageIndex at doc.scale with the paper's top left corner at the origin (the
	 * page format is not used).
	 */
	public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
		if (pageIndex < 0 || pageIndex >= content.size()) {
			return NO_SUCH_PAGE;
		}
		doc.viewPageNo = pageIndex + 1;
		doc.viewPageCount = content.size();
		doc.viewHeading = headingOf(pageIndex);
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
				if (o instanceof Line) {
					paintLine(g, (Line) o);
				} else if (o instanceof Block) {
					Block b = (Block) o;
					paintElement(g, b.element, b.x, b.y);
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
			// A line's arrow heads, which the designer draws over its shapes in the same way.
			if (c instanceof LineElement) {
				((LineElement) c).paintDecoration(g2, c.x, c.y);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Paints the paragraph background and the line, clipped to the print area, and collects the
	 * links and tool tips of its text.
	 */
	private void paintLine(Graphics2D g, Line l) {
		TextLine line = l.line;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clipRect(0, 0, pageWidth, Math.min(pageHeight, l.bottom));
			if (l.para.backColor != null) {
				g2.setColor(l.para.backColor);
				g2.fillRect(0, l.y, pageWidth, line.height);
			}
			line.paint(g2, l.x, l.y);
			if (l.continued) {
				return;
			}
			float cx = l.x;
			for (int i = 0; i < line.items.size(); i++) {
				Object o = line.items.get(i);
				if (o instanceof TextElement) {
					TextElement t = (TextElement) o;
					int w = (int) Math.ceil(t.measure(g2).getWidth());
					Shape area = device(g2, new Rectangle((int) cx, l.y, w, line.height));
					if (t.href != null && t.href.length() > 0) {
						hrefs.add(new BaseShape(t.href, area));
					}
					if (t.tooltip != null && t.tooltip.length() > 0) {
						toolTips.add(new BaseShape(t.tooltip, area));
					}
					cx += t.measure(g2).getWidth();
				} else if (o instanceof Control) {
					cx += ((Control) o).width;
				}
			}
		} finally {
			g2.dispose();
		}
	}

	/** The page's #HEADING#: the first heading starting on the page, else the last one before it. */
	String headingOf(int page) {
		String heading = "";
		for (int p = 0; p <= page; p++) {
			ArrayList list = (ArrayList) content.get(p);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof Head) {
					heading = ((Head) list.get(i)).para.getText();
					if (p == page) {
						return heading;
					}
				}
			}
		}
		return heading;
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
