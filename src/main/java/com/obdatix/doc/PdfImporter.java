/*
 * Converts a PDF stream into an XDoc that has one paragraph per page holding that page's plain
 * text, with four document-info entries copied into metadata and the paper sized from page 1. Any
 * exception is caught, and the returned document then ends with a paragraph holding the stack
 * message instead of the exception being thrown.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.InputStream;
import java.util.HashMap;

public class PdfImporter {
	public XDoc parse(InputStream in) {
		XDoc doc = new XDoc();
		try {
			PdfReader reader = new com.lowagie.text.pdf.PdfReader(in);

			HashMap infoAttrs = reader.getInfo();
			doc.metaMap.put("title", AttrUtil
					.getString(infoAttrs, "Title"));
			doc.metaMap.put("author", AttrUtil
					.getString(infoAttrs, "Author"));
			doc.metaMap.put("organization", AttrUtil
					.getString(infoAttrs, "Company"));
			doc.metaMap.put("description", AttrUtil
					.getString(infoAttrs, "Subject"));
			doc.metaMap.put("view", "slide");
			com.lowagie.text.Rectangle size = reader.getPageSize(1);
			// PDF points to screen pixels
			double f = 1.33;
			PageSetup page = doc.getPaper();
			page.width = (int) ((size.getWidth()) * f);
			page.height = (int) ((size.getHeight()) * f);
			page.margin = 0;
			int numberOfPages = reader.getNumberOfPages();

			PdfTextExtractor textExtractor = new PdfTextExtractor(reader);
			// PdfReader numbers pages from 1.
			for (int i = 1; i <= numberOfPages; i++) {
				Paragraph2 para = new Paragraph2(doc);
				doc.paraList.add(para);
				TextElement text = new TextElement(doc);
				text.setText(textExtractor.getTextFromPage(i));
				para.children.add(text);
			}
			// Reached only when every page was read.
			reader.close();
		} catch (Exception e) {
			// Paragraphs already added for earlier pages stay, and the error paragraph is appended
			// after them.
			Paragraph2 para = new Paragraph2(doc);
			doc.paraList.add(para);
			TextElement text = new TextElement(doc);
			text.text = HgException.getStackMsg(e);
			para.children.add(text);
		}
		return doc;
	}
}
