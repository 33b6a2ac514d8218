package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PrintStateTest {

	/**
	 * A table, an image, a line and an ellipse on one line, then text that wraps past the first
	 * page: two pages, and page 1 has ink where they are and none in the margins.
	 */
	@Test
	public void laysOutTwoPagesAndRendersTheFirst() throws Exception {
		XDoc doc = new XDoc();
		PageSetup paper = doc.getPaper();
		int left = paper.getLeftMargin();
		int top = paper.getTopMargin();

		Paragraph2 shapes = new Paragraph2(doc);
		QueryItem table = new QueryItem(doc); // 3 rows of 24, 2 columns of 80
		table.setGridSize(3, 2);
		Element2.setText(table.getCell(0, 0), "A1");
		ImageElement image = new ImageElement(doc);
		image.width = 60;
		image.height = 40;
		image.lineColor = null;
		BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.RED);
		rg.fillRect(0, 0, 60, 40);
		rg.dispose();
		image.src = ImageUtil.encode(red);
		LineElement line = new LineElement(doc);
		line.x2 = 100;
		line.y2 = 50;
		line.width = 100;
		line.height = 50;
		line.lineWidth = 3;
		EllipseElement ellipse = new EllipseElement(doc);
		ellipse.width = 80;
		ellipse.height = 50;
		ellipse.fillColor = Color.BLUE;
		shapes.children.add(table);
		shapes.children.add(image);
		shapes.children.add(line);
		shapes.children.add(ellipse);
		doc.paraList.add(shapes);

		// text for about one and a half pages of lines
		FontMetrics fm = DocConstants.measureGraphics.getFontMetrics(TextElement.defaultFont);
		int perLine = paper.getPrintWidth() / fm.stringWidth("lorem ");
		int lines = paper.getPrintHeight() * 3 / 2 / TextElement.defaultLineHeight;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < perLine * lines; i++) {
			text.append("lorem ");
		}
		Paragraph2 body = new Paragraph2(doc);
		body.textRun().text = text.toString();
		doc.paraList.add(body);

		PrintState state = new PrintState(doc);
		assertEquals(2, state.getPageCount());
		assertEquals(2, doc.pageCount);

		BufferedImage page = render(state, doc, 0);
		// the line's height is the table's (72): the others stand on its baseline
		assertTrue("table", inkIn(page, left, top, 160, 72));
		Color c = new Color(page.getRGB(left + 160 + 30, top + 72 - 20), true);
		assertTrue("image " + c, c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
		assertTrue("line", inkIn(page, left + 220 + 45, top + 22 + 20, 10, 10));
		c = new Color(page.getRGB(left + 320 + 40, top + 72 - 25), true);
		assertTrue("ellipse " + c, c.getBlue() > 200 && c.getRed() < 60);
		int bottom = top + paper.getPrintHeight();
		assertTrue("text at the page end", inkIn(page, left, bottom - 3 * TextElement.defaultLineHeight, paper.getPrintWidth(),
				3 * TextElement.defaultLineHeight));
		assertTrue("top margin", !inkIn(page, 0, 0, page.getWidth(), top));
		assertTrue("bottom margin", !inkIn(page, 0, bottom, page.getWidth(), page.getHeight() - bottom));
		assertTrue("left margin", !inkIn(page, 0, 0, left, page.getHeight()));
		int right = left + paper.getPrintWidth();
		assertTrue("right margin", !inkIn(page, right, 0, page.getWidth() - right, page.getHeight()));
	}

	/**
	 * An inline element taller than a page runs on to the next page (clipped to the print area);
	 * with firstPageOnly only the first page is laid out.
	 */
	@Test
	public void tallElementRunsOverPages() throws Exception {
		XDoc doc = new XDoc();
		PageSetup paper = doc.getPaper();
		Element2 box = new Element2(doc);
		box.width = 100;
		box.height = paper.getPrintHeight() * 3 / 2;
		box.fillColor = Color.GREEN;
		Paragraph2 p = new Paragraph2(doc);
		p.children.add(box);
		doc.paraList.add(p);

		PrintState state = new PrintState(doc);
		assertEquals(2, state.getPageCount());
		BufferedImage page2 = render(state, doc, 1);
		int top = paper.getTopMargin();
		int left = paper.getLeftMargin();
		assertTrue(inkIn(page2, left + 10, top, 10, 10));
		assertTrue(!inkIn(page2, 0, 0, page2.getWidth(), top));
		assertTrue(!inkIn(page2, left, top + paper.getPrintHeight() / 2 + 5, 100, 10));

		assertEquals(1, new PrintState(doc, true).getPageCount());
	}

	/**
	 * A floating shape goes to the page its y falls in, and a linked text run is collected in
	 * hrefs while its page prints.
	 */
	@Test
	public void floatingShapeAndLinks() throws Exception {
		XDoc doc = new XDoc();
		PageSetup paper = doc.getPaper();
		Paragraph2 p = new Paragraph2(doc);
		TextElement t = p.textRun();
		t.text = "link";
		t.href = "http://localhost/x";
		doc.paraList.add(p);
		EllipseElement shape = new EllipseElement(doc);
		shape.x = 10;
		shape.y = paper.getPrintHeight() + 20;
		shape.fillColor = Color.BLUE;
		doc.shapeList.add(shape);

		PrintState state = new PrintState(doc);
		assertEquals(2, state.getPageCount());
		BufferedImage page1 = render(state, doc, 0);
		assertEquals(1, state.hrefs.size());
		assertEquals("http://localhost/x", state.hrefs.get(0).text);
		assertTrue(state.hrefs.get(0).shape.getBounds().intersects(
				new java.awt.Rectangle(paper.getLeftMargin(), paper.getTopMargin(), 50, 30)));
		int x = paper.getLeftMargin() + 10 + shape.width / 2;
		assertTrue(!inkIn(page1, x, paper.getTopMargin() + 100, 1, paper.getPrintHeight() - 100));
		state.hrefs.clear();
		BufferedImage page2 = render(state, doc, 1);
		assertTrue(inkIn(page2, x, paper.getTopMargin() + 20 + shape.height / 2, 1, 1));
		assertEquals(0, state.hrefs.size());
	}

	/** 段落后分页: the page breaks after the paragraph marked breakPage, as the designer shows it. */
	@Test
	public void breaksThePageAfterTheMarkedParagraph() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>AAA</text></para><para breakPage=\"true\"><text>BBB</text>"
				+ "</para><para><text>CCC</text></para></body></xdoc>");
		PrintState state = new PrintState(doc);
		assertEquals(2, state.getPageCount());
		assertEquals(2, state.getPageDoc(0).paraList.size());
	}

	/** A box placed 文字下方 (zPosition "bottom") is painted under the text it covers. */
	@Test
	public void boxUnderTextLeavesTheTextVisible() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><paper width=\"400\" height=\"200\" margin=\"0\"/><body><para><text fontSize=\"40\">"
				+ "WWWW</text></para><rect left=\"0\" top=\"0\" width=\"300\" height=\"100\" zPosition=\"bottom\""
				+ " fillColor=\"#ff0000\" color=\"#ff0000\"/></body></xdoc>");
		BufferedImage page = render(new PrintState(doc), doc, 0);
		boolean dark = false;
		for (int x = 0; x < 300 && !dark; x++) {
			for (int y = 0; y < 100 && !dark; y++) {
				dark = (page.getRGB(x, y) & 0xff0000) < 0x600000;
			}
		}
		assertTrue(dark);
	}

	/** A run set to 上标 (valign "top") is drawn raised, above the top of an "x" beside it. */
	@Test
	public void superscriptRunIsRaised() throws Exception {
		assertTrue(topInk("top") < topInk("bottom"));
	}

	private static int topInk(String valign) throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><paper width=\"200\" height=\"100\" margin=\"0\"/><body><para><text fontSize=\"40\">"
				+ "x</text><text fontSize=\"16\" valign=\"" + valign + "\">2</text></para></body></xdoc>");
		BufferedImage page = render(new PrintState(doc), doc, 0);
		for (int y = 0; y < page.getHeight(); y++) {
			if (inkIn(page, 0, y, page.getWidth(), 1)) {
				return y;
			}
		}
		return -1;
	}

	/** 工具提示, which the property panel sets as attribute toolTip, gives the page a tool tip. */
	@Test
	public void toolTipAttributeGivesATip() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><rect left=\"10\" top=\"10\" width=\"50\" height=\"20\" toolTip=\"Tip\"/></body></xdoc>");
		PrintState state = new PrintState(doc);
		render(state, doc, 0);
		assertEquals(1, state.toolTips.size());
		assertEquals("Tip", state.toolTips.get(0).text);
	}

	/** Graphic text drawn 斜体 (italic="true") differs from the same text without it. */
	@Test
	public void graphicTextTakesItalic() throws Exception {
		assertTrue(!java.util.Arrays.equals(gtext(" italic=\"true\""), gtext("")));
	}

	private static int[] gtext(String atts) throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><paper width=\"100\" height=\"50\" margin=\"0\"/><body><gtext width=\"100\""
				+ " height=\"40\" text=\"Ag\" fillColor=\"#000000\"" + atts + "/></body></xdoc>");
		BufferedImage img = render(new PrintState(doc), doc, 0);
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** A list paragraph's page (as the csv, xls, ppt and xdoc.zip writers read it) shows its prefix once. */
	@Test
	public void keepsTheListPrefixOnceOnThePage() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para prefix=\"1. \"><text>one</text></para></body></xdoc>");
		PrintState state = new PrintState(doc);
		Paragraph2 page = (Paragraph2) state.getPageDoc(0).paraList.get(0);
		TextLine line = (TextLine) page.layout(DocConstants.measureGraphics, 500).get(0);
		assertEquals(2, line.items.size());
	}

	/** A line break in a run (as the docx reader reads <w:br/>) starts a new line, as in the designer. */
	@Test
	public void breaksTheLineAtANewline() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>one</text><text>\ntwo</text></para></body></xdoc>");
		assertEquals(2, ((Paragraph2) doc.paraList.get(0)).layout(DocConstants.measureGraphics, 500).size());
	}

	/** An indented paragraph starts each of its lines at the indent, as the designer, htm, docx and epub indent it. */
	@Test
	public void indentsEveryLine() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para indent=\"40\"><text>one\ntwo</text></para></body></xdoc>");
		java.util.ArrayList lines = ((Paragraph2) doc.paraList.get(0)).layout(DocConstants.measureGraphics, 500);
		assertEquals(40, ((TextLine) lines.get(1)).x);
	}

	/** An inline element two and a half pages tall runs on over three pages, and the text after it follows it. */
	@Test
	public void runsATallElementOverThePagesItNeeds() throws Exception {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		Element2 box = new Element2(doc);
		box.width = 100;
		box.height = doc.getPaper().getPrintHeight() * 5 / 2;
		p.children.add(box);
		doc.paraList.add(p);
		Paragraph2 after = new Paragraph2(doc);
		after.textRun().setText("after");
		doc.paraList.add(after);
		assertEquals(3, new PrintState(doc).getPageCount());
	}

	/**
	 * A csv table of 80 rows of 24 breaks between rows: the row that does not fit wholly on page 1
	 * is not begun there, so the page is blank from the last whole row down to its foot.
	 */
	@Test
	public void breaksATableBetweenRows() throws Exception {
		StringBuffer csv = new StringBuffer("no,name,qty\n");
		for (int i = 1; i <= 80; i++) {
			csv.append(i).append(",name").append(i).append(',').append(i * 10).append('\n');
		}
		XDoc doc = new CsvImporter().parse(new java.io.StringReader(csv.toString()));
		PrintState state = new PrintState(doc);
		PageSetup paper = doc.getPaper();
		int cut = paper.getPrintHeight() / 24 * 24;
		assertEquals(3, state.getPageCount());
		assertTrue(!inkIn(render(state, doc, 0), 0, paper.getTopMargin() + cut + 1, paper.width, paper.getPrintHeight() - cut - 1));
	}

	/** A line that ends where a space does not fit wraps there, and the next line starts with the word. */
	@Test
	public void wrapsAtTheSpaceThatDoesNotFit() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>aaaa aaaa</text></para></body></xdoc>");
		FontMetrics fm = DocConstants.measureGraphics.getFontMetrics(TextElement.defaultFont);
		java.util.ArrayList lines = ((Paragraph2) doc.paraList.get(0)).layout(DocConstants.measureGraphics, fm.stringWidth("aaaa"));
		assertEquals("aaaa", ((TextElement) ((TextLine) lines.get(1)).items.get(0)).text);
	}

	/** A floating shape on the second page is at its place on that page in the page's document. */
	@Test
	public void placesAShapeOnItsPage() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>x</text></para><rect left=\"10\" top=\"1000\"/></body></xdoc>");
		PrintState state = new PrintState(doc);
		assertEquals(1000 - doc.getPaper().getPrintHeight(), ((Control) state.getPageDoc(1).shapeList.get(0)).y);
	}

	private static BufferedImage render(PrintState state, XDoc doc, int page) throws Exception {
		PageSetup paper = doc.getPaper();
		BufferedImage img = new BufferedImage(paper.width, paper.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		assertEquals(java.awt.print.Printable.PAGE_EXISTS, state.print(g, null, page));
		g.dispose();
		return img;
	}

	private static boolean inkIn(BufferedImage img, int x, int y, int w, int h) {
		for (int i = Math.max(0, x); i < Math.min(img.getWidth(), x + w); i++) {
			for (int j = Math.max(0, y); j < Math.min(img.getHeight(), y + h); j++) {
				if ((img.getRGB(i, j) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
