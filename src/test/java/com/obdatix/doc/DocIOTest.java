package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.xdoc.WriteableFormat;
import com.talvezo.util.HgException;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

public class DocIOTest {

	private static XDoc sample() {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		TextElement t = p.textRun();
		t.setText("Hello");
		t.font = t.font.deriveFont(Font.BOLD);
		p.textRun().setText(" world");
		doc.paraList.add(p);
		return doc;
	}

	private static String text(XDoc doc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < doc.paraList.size(); i++) {
			sb.append(((Paragraph2) doc.paraList.get(i)).getText()).append('\n');
		}
		return sb.toString();
	}

	private static XDoc roundTrip(String writeFormat, String readFormat) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(sample(), bos, writeFormat);
		return DocIO.load(new ByteArrayInputStream(bos.toByteArray()), readFormat);
	}

	/** Document XML alone, zipped, and a zip that also holds page images, all read back. */
	@Test
	public void xdocAndZipRoundTrip() throws Exception {
		assertEquals("Hello world\n", text(roundTrip("xdoc", "xdoc")));
		assertEquals("Hello world\n", text(roundTrip("zip", "zip")));
		assertEquals("Hello world\n", text(roundTrip("png.zip", "zip")));
	}

	/** doc and rtf are written as RTF and read back with their run styles. */
	@Test
	public void rtfRoundTrip() throws Exception {
		XDoc doc = roundTrip("doc", "rtf");
		assertEquals("Hello world\n", text(doc));
		TextElement first = (TextElement) ((Paragraph2) doc.paraList.get(0)).children.get(0);
		assertTrue(first.font.isBold());
	}

	/** A list paragraph's prefix goes into the rtf and xaml output. */
	@Test
	public void rtfAndXamlWriteTheListPrefix() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para prefix=\"1. \"><text>one</text></para></body></xdoc>");
		assertEquals("1. one\n", text(DocIO.load(new ByteArrayInputStream(write(doc, "rtf")), "rtf")));
		assertTrue(new String(write(doc, "xaml"), "UTF-8").contains(">1. </Run>"));
	}

	/** The rtf indents every line of an indented paragraph (\li), as the docx does (w:left). */
	@Test
	public void rtfIndentsTheWholeParagraph() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para indent=\"40\"><text>one</text></para></body></xdoc>");
		assertTrue(new String(write(doc, "rtf"), "UTF-8").contains("\\pard\\plain\\ql\\li600 "));
	}

	private static byte[] write(XDoc doc, String format) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(doc, bos, format);
		return bos.toByteArray();
	}

	/** Office, table, JPD and page-image formats come back with the text or the page image. */
	@Test
	public void otherFamiliesRoundTrip() throws Exception {
		String[] textFormats = { "xls", "ppt", "csv", "jpd", "jar" };
		for (int i = 0; i < textFormats.length; i++) {
			String xml = XmlWriter.toXmlString(roundTrip(textFormats[i], textFormats[i]));
			assertTrue(textFormats[i], xml.contains("Hello"));
		}
		String[] imageFormats = { "pdf", "png" };
		for (int i = 0; i < imageFormats.length; i++) {
			String xml = XmlWriter.toXmlString(roundTrip(imageFormats[i], imageFormats[i]));
			assertTrue(imageFormats[i], xml.contains("<img"));
		}
	}

	/** Each slide's header shows its page's number, the page count and heading, as the pdf does. */
	@Test
	public void pptHeaderShowsThePageValues() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><back><para><text>#PAGENO# of #PAGECOUNT# #HEADING#</text></para></back><body>"
				+ "<para heading=\"1\" breakPage=\"true\"><text>Alpha</text></para><para heading=\"1\"><text>Beta</text></para></body></xdoc>");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(doc, bos, "ppt");
		String xml = XmlWriter.toXmlString(DocIO.load(new ByteArrayInputStream(bos.toByteArray()), "ppt"));
		assertTrue(xml, xml.contains("1 of 2 Alpha") && xml.contains("2 of 2 Beta"));
	}

	/** A floating line goes to the slide as a line, and an ellipse without text in its place. */
	@Test
	public void pptKeepsFloatingShapes() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>x</text></para>"
				+ "<line name=\"ln\" startX=\"100\" startY=\"60\" endX=\"250\" endY=\"90\" color=\"#ff0000\"/>"
				+ "<ellipse name=\"el\" left=\"300\" top=\"100\" width=\"80\" height=\"40\" fillColor=\"#ffcc00\"/></body></xdoc>");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(doc, bos, "ppt");
		String xml = XmlWriter.toXmlString(DocIO.load(new ByteArrayInputStream(bos.toByteArray()), "ppt"));
		assertTrue(xml, xml.contains("<line"));
		assertTrue(xml, xml.contains("fillColor=\"#ffcc00\" height=\"40\""));
	}

	@Test
	public void docxRoundTrip() throws Exception {
		assertTrue(text(roundTrip("docx", "docx")).contains("Hello world"));
	}

	/** Each line of a run holding a page number goes to the docx once, in its own paragraph. */
	@Test
	public void docxWritesEachLineOfAPageNumberRunOnce() throws Exception {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		p.textRun().setText("Page #pageNo#\nsecond line");
		doc.paraList.add(p);
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(write(doc, "docx")));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
			if (e.getName().equals("word/document.xml")) {
				for (int b = zin.read(); b != -1; b = zin.read()) {
					xml.write(b);
				}
			}
		}
		assertEquals(2, xml.toString("UTF-8").split("second line", -1).length);
	}

	@Test
	public void epubRoundTrip() throws Exception {
		assertTrue(text(roundTrip("epub", "epub")).contains("Hello world"));
	}

	/** The book's first entry is the mimetype, stored uncompressed. */
	@Test
	public void epubMimetypeStoredFirst() throws Exception {
		java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
				new ByteArrayInputStream(write(sample(), "epub")));
		ZipEntry e = zis.getNextEntry();
		assertEquals("mimetype", e.getName());
		assertEquals(ZipEntry.STORED, e.getMethod());
	}

	/** Headings, bold and images of HTML become heading paragraphs, styled runs and images. */
	@Test
	public void readsHtml() throws Exception {
		XDoc doc = HtmlReader.read(new StringReader("<html><head><title>T</title></head><body><h2>Head</h2>"
				+ "<p>a <b>b</b><img src=\"x.png\" width=\"3\" height=\"4\"></p></body></html>"), "http://h/d/");
		assertEquals("T", doc.getMeta("title"));
		Paragraph2 h = (Paragraph2) doc.paraList.get(0);
		assertEquals(2, h.heading);
		Paragraph2 p = (Paragraph2) doc.paraList.get(1);
		assertTrue(((TextElement) p.children.get(1)).font.isBold());
		assertEquals("http://h/d/x.png", ((ImageElement) p.children.get(2)).src);
	}

	/** Lines starting with 第..章 are top headings; later body lines are indented. */
	@Test
	public void readsPlainTextChapters() throws Exception {
		XDoc doc = DocIO.load(new ByteArrayInputStream("第一章 开始\n正文\n".getBytes("UTF-8")), "txt,UTF-8",
				"books/novel.txt");
		assertEquals(1, ((Paragraph2) doc.paraList.get(0)).heading);
		assertEquals("    正文", ((Paragraph2) doc.paraList.get(1)).getText());
		assertEquals("novel", doc.getMeta("title"));
	}

	private static byte[] zip(String[] names, String[] contents) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (int i = 0; i < names.length; i++) {
			zos.putNextEntry(new ZipEntry(names[i]));
			zos.write(contents[i].getBytes("UTF-8"));
		}
		zos.close();
		return bos.toByteArray();
	}

	/** A csv table longer than a page runs on over the pages it needs, as an xls table does. */
	@Test
	public void splitsALongCsvTableOverPages() throws Exception {
		StringBuffer csv = new StringBuffer();
		for (int i = 1; i <= 80; i++) {
			csv.append("row").append(i).append(',').append(i).append('\n');
		}
		XDoc doc = DocIO.load(new ByteArrayInputStream(csv.toString().getBytes("UTF-8")), "csv");
		assertEquals(3, new PrintState(doc).getPageCount());
	}

	/** The csv's rows are the pdf's lines: a newline in a run starts a row, and a wrapped line ends at a word. */
	@Test
	public void csvRowsAreThePrintedLines() throws Exception {
		XDoc doc = XmlWriter.parse("<xdoc><body><para><text>Line one\nLine two</text></para><para><text>Lorem ipsum dolor sit amet, "
				+ "consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim "
				+ "veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.</text></para></body></xdoc>");
		String[] rows = new String(write(doc, "csv"), "UTF-8").split("\r?\n");
		StringBuffer lines = new StringBuffer();
		StringBuffer firstCells = new StringBuffer();
		for (int i = 0; i < doc.paraList.size(); i++) {
			ArrayList ls = ((Paragraph2) doc.paraList.get(i)).layout(DocConstants.measureGraphics, doc.getPaper().getPrintWidth());
			for (int j = 0; j < ls.size(); j++) {
				lines.append(((TextElement) ((TextLine) ls.get(j)).items.get(0)).getDisplayText()).append('\n');
			}
		}
		for (int i = 0; i < rows.length; i++) {
			firstCells.append(rows[i].replaceAll(",*$", "").replaceAll("^\"|\"$", "")).append('\n');
		}
		assertEquals(lines.toString(), firstCells.toString());
	}

	@Test
	public void readsXlsxCells() throws Exception {
		String s = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
		byte[] xlsx = zip(new String[] { "xl/sharedStrings.xml", "xl/worksheets/sheet1.xml" }, new String[] {
				"<sst " + s + "><si><t>Name</t></si></sst>",
				"<worksheet " + s + "><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
						+ "<c r=\"C1\"><v>42</v></c></row></sheetData></worksheet>" });
		XDoc doc = DocIO.load(new ByteArrayInputStream(xlsx), "xlsx");
		String xml = XmlWriter.toXmlString(doc);
		assertTrue(xml.contains("Name"));
		assertTrue(xml.contains("42"));
	}

	/** A Word paragraph at outline level 0 and left indent 480 twips, as the docx writer puts heading 1 and indent 32, reads so. */
	@Test
	public void readsDocxOutlineLevelAsHeading() throws Exception {
		byte[] docx = zip(new String[] { "word/document.xml" }, new String[] { "<w:document xmlns:w=\"http://schemas"
				+ ".openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:pPr><w:ind w:left=\"480\"/><w:outlineLvl w:val=\"0\"/></w:pPr>"
				+ "<w:r><w:t>Title</w:t></w:r></w:p></w:body></w:document>" });
		Paragraph2 p = (Paragraph2) DocIO.load(new ByteArrayInputStream(docx), "docx").paraList.get(0);
		assertEquals("Title", p.getText());
		assertEquals(1, p.heading);
		assertEquals(32, p.indent);
	}

	/** Every run inside a Word hyperlink is read as linked text, not only the first. */
	@Test
	public void readsEachRunOfDocxHyperlink() throws Exception {
		byte[] docx = zip(new String[] { "word/_rels/document.xml.rels", "word/document.xml" }, new String[] {
				"<Relationships><Relationship Id=\"rId5\" Target=\"http://example.com/\"/></Relationships>",
				"<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p>"
						+ "<w:hyperlink w:id=\"rId5\"><w:r><w:t>link</w:t></w:r><w:r><w:t xml:space=\"preserve\"> more</w:t></w:r>"
						+ "</w:hyperlink></w:p></w:body></w:document>" });
		Paragraph2 p = (Paragraph2) DocIO.load(new ByteArrayInputStream(docx), "docx").paraList.get(0);
		assertEquals("link more", p.getText());
		assertEquals("http://example.com/", ((TextElement) p.children.get(1)).href);
	}

	@Test
	public void readsPptxSlides() throws Exception {
		String ns = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
				+ "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
		String slide = "<p:sld " + ns + "><p:cSld><p:spTree><p:sp><p:spPr><a:xfrm><a:off x=\"127000\" y=\"254000\"/>"
				+ "<a:ext cx=\"1270000\" cy=\"635000\"/></a:xfrm></p:spPr><p:txBody><a:p><a:r><a:t>Slide %s</a:t></a:r>"
				+ "</a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>";
		byte[] pptx = zip(new String[] { "ppt/presentation.xml", "ppt/slides/slide1.xml", "ppt/slides/slide2.xml" },
				new String[] { "<p:presentation " + ns + "><p:sldSz cx=\"9144000\" cy=\"6858000\"/></p:presentation>",
						String.format(slide, "one"), String.format(slide, "two") });
		XDoc doc = DocIO.load(new ByteArrayInputStream(pptx), "pptx");
		assertEquals(720, doc.getPaper().width);
		assertEquals(2, doc.paraList.size());
		Element2 frame = (Element2) ((Paragraph2) doc.paraList.get(1)).children.get(0);
		Element2 box = (Element2) frame.children.get(0);
		assertEquals(10, box.x);
		assertEquals("Slide two", box.getText().trim());
		assertEquals("Slide one", doc.getMeta("title"));
	}

	/** A line break inside a slide's paragraph (a:br) keeps the two lines apart. */
	@Test
	public void readsPptxLineBreaks() throws Exception {
		String ns = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
				+ "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
		byte[] pptx = zip(new String[] { "ppt/slides/slide1.xml" }, new String[] { "<p:sld " + ns + "><p:cSld><p:spTree>"
				+ "<p:sp><p:txBody><a:p><a:r><a:t>one</a:t></a:r><a:br/><a:r><a:t>two</a:t></a:r></a:p></p:txBody></p:sp>"
				+ "</p:spTree></p:cSld></p:sld>" });
		Element2 frame = (Element2) ((Paragraph2) DocIO.load(new ByteArrayInputStream(pptx), "pptx").paraList.get(0)).children.get(0);
		assertEquals("one\ntwo", ((Element2) frame.children.get(0)).getText());
	}

	/** Writes the document's XML in upper case. */
	public static class UpperFormat implements WriteableFormat {
		public void write(OutputStream out, com.hg.xdoc.XDoc doc) throws Exception {
			out.write(doc.toXml().toUpperCase().getBytes("UTF-8"));
		}
	}

	@After
	public void noPlugins() {
		FormatConfig.setXFormatPath("");
	}

	/** A format named in the doc.xFormat list is written by its plug-in. */
	@Test
	public void writesThroughPlugin() throws Exception {
		File list = File.createTempFile("xformat", ".properties");
		list.deleteOnExit();
		OutputStream out = new FileOutputStream(list);
		out.write(("upper=" + UpperFormat.class.getName() + "\n").getBytes());
		out.close();
		FormatConfig.setXFormatPath(list.getPath());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(sample(), bos, "upper", new HashMap());
		assertTrue(bos.toString("UTF-8").contains("HELLO"));
	}

	/** A combo whose option line ends in a comma ("a,": value a, empty label) goes to the pdf as a field. */
	@Test
	public void pdfTakesAComboOptionWithAnEmptyLabel() throws Exception {
		String xml = "<xdoc><body><para><input name='c' type='combo' option='a,&#10;b,B' width='100' height='20'/></para></body></xdoc>";
		XDoc doc = DocIO.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), "xdoc");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DocIO.writeFormat(doc, bos, "pdf");
		assertTrue(new String(bos.toByteArray(), "ISO-8859-1").contains("/Opt"));
	}

	@Test
	public void rejectsUnknownOutputFormat() throws Exception {
		try {
			DocIO.writeFormat(sample(), new ByteArrayOutputStream(), "nosuch");
			fail();
		} catch (HgException e) {
			assertTrue(e.getMessage().contains("不支持的输出格式"));
		}
	}
}
