/*
 * Turns a PDF stream into a slide-view document with one full-page image per PDF page. The whole
 * stream is read into memory, title, author, organization and description come from the PDF
 * metadata, and the paper is sized from the first page; each page is then rendered to a bitmap
 * that sits alone in a new paragraph. A failure becomes a text paragraph holding the stack message
 * instead of an exception.
 */
package com.obdatix.doc;

import com.talvezo.util.CharsetDetector;
import com.talvezo.util.HgException;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class PdfRenderImporter {
	/**
	 * Missing metadata keys come back as empty strings, so metaMap gets no null from these
	 * lookups.
	 */
	private String metadataOf(PDFFile pdfFile, String key) throws IOException {
		String ret = pdfFile.getStringMetadata(key);
		if(ret != null) {
			return ret;
		} else{
			return "";
		}
	}
	
	public XDoc importPdf(InputStream in, Map options) {
		XDoc result = new XDoc();
		try {
			boolean singleMode = DocLoader.isFirstPageOnly(options);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			CharsetDetector.copy(in, bout);
			byte[] data = bout.toByteArray();

			PDFFile pdfFile = new PDFFile(ByteBuffer.wrap(data));
			result.metaMap.put("title", metadataOf(pdfFile, "Title"));
			result.metaMap.put("author", metadataOf(pdfFile, "Author"));
			result.metaMap.put("organization", metadataOf(pdfFile, "Company"));
			result.metaMap.put("description", metadataOf(pdfFile, "Subject"));
			result.metaMap.put("view", "slide");

			int pageCount = pdfFile.getNumPages();
			PDFPage pdfPage = pdfFile.getPage(1);
			PageSetup paper = result.getPaper();
			// Every page is rendered at this size taken from page 1, scaled by 1.33 and truncated:
			// a 612-wide page gives 813.
			paper.width = (int) (pdfPage.getWidth() * 1.33);
			paper.height = (int) (pdfPage.getHeight() * 1.33);
			paper.margin = 0;

			for (int i = 1; i <= pageCount; i++) {
				pdfPage = pdfFile.getPage(i);
				BufferedImage image = new BufferedImage(paper.width, paper.height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d = (Graphics2D) image.getGraphics();
				try {
					// Render failures are ignored, so that page keeps its image as drawn so far
					// and the import goes on.
					PDFRenderer pdfRend = new PDFRenderer(pdfPage, g2d, new Rectangle(0, 0, paper.width, paper.height), null, Color.WHITE);
					pdfPage.waitForFinish();
					pdfRend.run();
				} catch(Exception e0) {}
				g2d.dispose();

				Paragraph2 paraElem = new Paragraph2(result);
				result.paraList.add(paraElem);
				ImageElement newImage = new ImageElement(result);
				newImage.width = paper.getPrintWidth();
				newImage.height = paper.getPrintHeight();
				newImage.lineColor = null;
				paraElem.children.add(newImage);
				newImage.src = ImageUtil.encode(image);

				if (singleMode) {
					break;
				}
			}
		} catch (Exception e) {
			// Pages already added stay, followed by this error paragraph.
			Paragraph2 paraElem = new Paragraph2(result);
			result.paraList.add(paraElem);
			TextElement textElem = new TextElement(result);
			textElem.text = HgException.getStackMsg(e);
			paraElem.children.add(textElem);
		}

		return result;
	}
}
