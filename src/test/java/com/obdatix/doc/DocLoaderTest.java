/*
 * Checks DocLoader.detectFormat, which names a format from a file's bytes, and
 * DocLoader.buildOutline, which nests a document's flat heading list into a tree.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class DocLoaderTest {

	/**
	 * Writes the bytes to a temp file with a .bin suffix, so the name gives no hint of the format,
	 * and returns what detectFormat reports for its path. The stream is closed first so every byte
	 * is on disk.
	 */
	private static String detect(byte[] data) throws Exception {
		File f = File.createTempFile("detect", ".bin");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return DocLoader.detectFormat(f.getPath());
	}

	/**
	 * Builds an in-memory zip with one entry of the given name. Closing the ZipOutputStream writes
	 * the central directory, without which the bytes are no readable archive.
	 */
	private static byte[] zip(String entry) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry(entry));
		zos.write("<x/>".getBytes());
		zos.close();
		return bos.toByteArray();
	}

	/** The format comes from the content, whatever the file is called. */
	@Test
	public void detectsFormatByContent() throws Exception {
		assertEquals("pdf", detect("%PDF-1.4\n".getBytes()));
		assertEquals("rtf", detect("{\\rtf1\\ansi hello}".getBytes()));
		assertEquals("xdoc", detect("<?xml version=\"1.0\"?>\n<xdoc version=\"8\"/>".getBytes()));
		assertEquals("htm", detect("<!DOCTYPE html><html><body>x</body></html>".getBytes()));
		// The zip cases differ only in their single entry name, and a name matching none of the
		// known ones falls back to zip.
		assertEquals("docx", detect(zip("word/document.xml")));
		assertEquals("xlsx", detect(zip("xl/workbook.xml")));
		assertEquals("pptx", detect(zip("ppt/presentation.xml")));
		assertEquals("epub", detect(zip("mimetype")));
		assertEquals("zip", detect(zip("a.txt")));
		// A real workbook written by POI with one sheet, so the xls case sees genuine binary
		// content.
		java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("a");
		wb.write(xls);
		assertEquals("xls", detect(xls.toByteArray()));
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		assertEquals("png", detect(png.toByteArray()));
		assertEquals("txt", detect("just some words".getBytes()));
	}

	/** Headings nest under the nearest earlier heading of a lower level. */
	@Test
	public void buildsOutlineByLevel() {
		XDoc doc = new XDoc();
		int[] levels = { 1, 2, 2, 1, 3 };
		for (int i = 0; i < levels.length; i++) {
			Paragraph2 p = new Paragraph2(doc);
			p.heading = levels[i];
			p.textRun().setText("h" + i);
			doc.heads.add(new Heading(p, 0, 0, i));
		}
		// Levels 1,2,2,1,3 put h1 and h2 under h0 and h4 under h3, leaving only the two level-1
		// headings in doc.heads.
		DocLoader.buildOutline(doc);
		assertEquals(2, doc.heads.size());
		assertEquals(2, ((Heading) doc.heads.get(0)).children.size());
		Heading second = (Heading) doc.heads.get(1);
		assertEquals("h4", ((Heading) second.children.get(0)).getTitle());
	}
}
