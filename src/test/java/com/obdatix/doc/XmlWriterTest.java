/*
 * Checks that XmlWriter.parse turns xdoc markup into the document model, and that writing the
 * model out and parsing it again gives the same tree and the same text. The tree helpers flatten a
 * document into a string of class names and sorted attributes, so two parses can be compared as
 * strings. Further cases cover unknown tags, the page boxes and copying an empty block.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

import org.junit.Test;

public class XmlWriterTest {
	/** A hand-made document: meta data, paper, a parameter, and para, rect, img, line, ellipse, table, list and if in the body. */
	public static final String XML = "<xdoc>"
			+ "<meta><title>Report</title><author>Ann</author></meta>"
			+ "<paper width=\"600\" height=\"800\" margin=\"50\"/>"
			+ "<params><param name=\"year\" label=\"Year\" type=\"number\" value=\"2024\"/></params>"
			+ "<body>"
			+ "<para align=\"center\" heading=\"1\"><text fontName=\"Serif\" fontSize=\"20\" fontStyle=\"1\""
			+ " fontColor=\"#ff0000\">Title </text><text underline=\"1\">under</text></para>"
			+ "<para><text>{%p.year%}</text></para>"
			+ "<rect name=\"box\" left=\"10\" top=\"20\" width=\"200\" height=\"50\" color=\"#0000ff\" fillColor=\"none\">"
			+ "<para><text>In box</text></para></rect>"
			+ "<img name=\"pic\" top=\"100\" width=\"32\" height=\"32\" src=\"pic.png\" drawType=\"fit\"/>"
			+ "<line name=\"ln\" startX=\"100\" startY=\"250\" endX=\"0\" endY=\"200\" weight=\"2\"/>"
			+ "<ellipse name=\"el\" left=\"300\" top=\"10\" width=\"80\" height=\"40\" fillColor=\"#00ff00\"/>"
			+ "<table name=\"grid\" top=\"300\" colWidths=\"50,60,70\" rowHeights=\"20,30\">"
			+ "<cell row=\"0\" col=\"0\" colSpan=\"2\"><para><text>merged</text></para></cell>"
			+ "<cell row=\"0\" col=\"2\"/><cell row=\"1\" col=\"0\"/><cell row=\"1\" col=\"1\"/><cell row=\"1\" col=\"2\"/>"
			+ "</table>"
			+ "<list name=\"rows\" rowset=\"ds\" direction=\"h\"><rect><para><text>{%rows.name%}</text></para></rect></list>"
			+ "<if name=\"cond\" condition=\"1=1\" tarType=\"content\"><para><text>yes</text></para></if>"
			+ "</body></xdoc>";

	@Test
	public void readsWritesAndReadsBackTheSameTree() throws Exception {
		XDoc doc = XmlWriter.parse(XML);
		assertEquals("Report", doc.getMeta("title"));
		assertEquals(600, doc.getPaper().width);
		assertEquals(50, doc.getPaper().getLeftMargin());
		NamedValue year = (NamedValue) doc.params.get(0);
		assertEquals("year", year.name);
		// The upper-case name YEAR still finds the parameter declared as year, and the default ""
		// is not used.
		assertEquals("2024", doc.getParam("YEAR", "", null));

		assertEquals(2, doc.paraList.size());
		Paragraph2 title = (Paragraph2) doc.paraList.get(0);
		assertEquals("center", title.align);
		assertEquals(1, title.heading);
		TextElement run = (TextElement) title.children.get(0);
		assertEquals("Title ", run.text);
		// fontStyle 1 is read as Font.BOLD, and the name and size carry over.
		assertEquals(new Font("Serif", Font.BOLD, 20), run.font);
		assertEquals(Color.RED, run.fontColor);
		assertEquals(1, ((TextElement) title.children.get(1)).underline);
		assertEquals("{%p.year%}", ((TextElement) ((Paragraph2) doc.paraList.get(1)).children.get(0)).text);

		Element2 box = (Element2) doc.getElement("box");
		// A rect reads as a plain Element2, not a subclass, and fillColor none leaves fillColor
		// null.
		assertEquals(Element2.class, box.getClass());
		assertEquals(Color.BLUE, box.lineColor);
		assertNull(box.fillColor);
		assertEquals("In box", box.getText());
		assertEquals(ImageElement.DRAW_FIT, ((ImageElement) doc.getElement("pic")).displayMode);
		LineElement ln = (LineElement) doc.getElement("ln");
		// End points 100,250 and 0,200 give bounds from the smaller corner: x 0, y 200, width 100,
		// height 50.
		assertEquals(new java.awt.Rectangle(0, 200, 100, 50), ln.getBounds());
		assertEquals(2.0, ln.lineWidth, 0);
		assertEquals(Color.GREEN, ((EllipseElement) doc.getElement("el")).fillColor);
		QueryItem grid = (QueryItem) doc.getElement("grid");
		// layout runs before any size is read. The merged cell spans columns of 50 and 60, so it
		// is 110 wide. The grid is 50+60+70 = 180 wide and 20+30 = 50 high, and both positions the
		// span covers return the same cell object.
		grid.layout();
		Element2 merged = grid.getCell(0, 0);
		assertSame(merged, grid.getCell(0, 1));
		assertEquals(110, merged.width);
		assertEquals(180, grid.width);
		assertEquals(50, grid.height);
		assertEquals("merged", merged.getText());
		RowSetDocument rows = (RowSetDocument) doc.getElement("rows");
		assertEquals("ds", rows.rowSetName);
		assertEquals(LoopBlock.HORIZONTAL, rows.direction);
		ConditionElement cond = (ConditionElement) doc.getElement("cond");
		assertEquals("content", cond.tarType);
		// Only the two para elements go to paraList. The other seven body children (rect, img,
		// line, ellipse, table, list, if) are shapes.
		assertEquals(7, doc.shapeList.size());

		// toXml is reached through an empty anonymous subclass of com.hg.xdoc.XDoc built from the
		// parsed model. The reparsed tree must match the first, and toXmlString of the reparse
		// must give the same text.
		String xml = new com.hg.xdoc.XDoc(doc) { }.toXml();
		XDoc again = XmlWriter.parse(xml);
		assertEquals(tree(doc), tree(again));
		assertEquals(xml, XmlWriter.toXmlString(again));
	}

	/** Class, attributes and children of every node, in order. */
	public static String tree(XDoc doc) {
		// Starts with the meta map, the paper as XML and the parameter list, then appends
		// paragraphs and shapes in list order.
		StringBuffer sb = new StringBuffer(doc.metaMap + " " + doc.getPaper().toElement().asXML() + " " + doc.params);
		for (int i = 0; i < doc.paraList.size(); i++) {
			tree((DocNode) doc.paraList.get(i), sb);
		}
		for (int i = 0; i < doc.shapeList.size(); i++) {
			tree((DocNode) doc.shapeList.get(i), sb);
		}
		return sb.toString();
	}

	private static void tree(DocNode n, StringBuffer sb) {
		// Copying the attributes into a TreeMap sorts them by key, so the string does not depend
		// on the map's own iteration order.
		sb.append('(').append(n.getClass().getSimpleName()).append(new java.util.TreeMap(n.getAttMap()));
		for (int i = 0; i < n.children.size(); i++) {
			tree((DocNode) n.children.get(i), sb);
		}
		sb.append(')');
	}

	@Test
	public void unknownTagBecomesABoxKeepingItsTagAndAttributes() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><blob name=\"b\" shade=\"3\"><para/></blob></body></xdoc>");
		Element2 b = (Element2) doc.shapeList.get(0);
		// The unknown tag's name is kept in bodyText, so writing emits the same tag with its
		// attributes.
		assertEquals("blob", b.bodyText);
		assertTrue(XmlWriter.toXmlString(doc).contains("<blob name=\"b\" shade=\"3\">"));
	}

	@Test
	public void pageBoxesReadBackWithoutAFrame() throws Exception {
		XDoc again = XmlWriter.parse(XmlWriter.toXmlString(new XDoc()));
		// An empty document writes and reads back with no line colour on its back and front page
		// boxes.
		assertNull(again.backRect.lineColor);
		assertNull(again.frontRect.lineColor);
	}

	@Test
	public void copyTreeCopiesAnEmptyBlock() throws Exception {
		XDoc doc = new XDoc();
		EmptyBlock eb = new EmptyBlock(doc);
		eb.children.add(new Paragraph2(doc));
		// The copy keeps the EmptyBlock class, a null lineColor and its one child paragraph.
		DocNode copy = DocNode.copyTree(new XDoc(), eb);
		assertEquals(EmptyBlock.class, copy.getClass());
		assertNull(((EmptyBlock) copy).lineColor);
		assertEquals(1, copy.children.size());
	}
}
