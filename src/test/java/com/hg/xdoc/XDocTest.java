/*
 * Exercises the com.hg.xdoc XDoc wrapper over a com.obdatix.doc.XDoc model by rendering an image
 * and by printing. Both tests use the same one-paragraph document from twoPages. The render test
 * finds the inked area of the image and checks it against the paper's margins. The print test runs
 * only where a print service named PDF exists, and it counts page objects in the file that service
 * writes.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdatix.doc.PageSetup;
import com.obdatix.doc.Paragraph2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.Assume;
import org.junit.Test;

public class XDocTest {

	/**
	 * toImg gives page 1 of a two-page document, paper-sized: body text from the top margin down
	 * to the bottom one.
	 */
	@Test
	public void toImgRendersTheFirstPage() {
		com.obdatix.doc.XDoc doc = twoPages();
		BufferedImage img = new XDoc(doc).toImg();
		PageSetup paper = doc.getPaper();
		assertEquals(paper.width, img.getWidth());
		assertEquals(paper.height, img.getHeight());
		// inkTop and inkLeft start at the image size and inkBottom starts at 0, so the first inked
		// pixel replaces all three. An image with no ink leaves inkTop at the height, and the
		// first margin assertion then fails.
		int inkTop = img.getHeight();
		int inkLeft = img.getWidth();
		int inkBottom = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// The top byte of getRGB is alpha, so any pixel that is not fully transparent
				// counts as ink.
				if ((img.getRGB(x, y) >>> 24) != 0) {
					inkTop = Math.min(inkTop, y);
					inkLeft = Math.min(inkLeft, x);
					inkBottom = Math.max(inkBottom, y);
				}
			}
		}
		// The first line's ink must start less than 30 pixels below the top margin and less than
		// 10 pixels right of the left margin. For example, a top margin of 72 allows inkTop from
		// 72 to 101.
		assertTrue(inkTop >= paper.getTopMargin() && inkTop < paper.getTopMargin() + 30);
		assertTrue(inkLeft >= paper.getLeftMargin() && inkLeft < paper.getLeftMargin() + 10);
		// bottom is the y where the bottom margin begins. The last ink must lie within the 40
		// pixels above it, which shows the text filled page 1 down to the margin.
		int bottom = paper.height - paper.getBottomMargin();
		assertTrue(inkBottom < bottom && inkBottom > bottom - 40);
	}

	private static com.obdatix.doc.XDoc twoPages() {
		com.obdatix.doc.XDoc doc = new com.obdatix.doc.XDoc();
		Paragraph2 p = new Paragraph2(doc);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			text.append("lorem ipsum ").append(i).append(' ');
		}
		p.textRun().text = text.toString();
		doc.paraList.add(p);
		return doc;
	}

	/**
	 * Prints a two-page document to the cups-pdf printer "PDF" (skipped where there is none) and
	 * finds both pages in the PDF it writes to ~/PDF.
	 */
	@Test
	public void printsBothPagesToThePdfPrinter() throws Exception {
		boolean found = false;
		for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
			found |= s.getName().equals("PDF");
		}
		Assume.assumeTrue("no PDF printer", found);

		com.obdatix.doc.XDoc doc = twoPages();
		File dir = new File(System.getProperty("user.home"), "PDF");
		long start = System.currentTimeMillis() - 2000;

		XDocIO.print(new XDoc(doc), "PDF");
		assertEquals(2, doc.pageCount);

		File pdf = null;
		// Polls up to 150 times at 200 ms, about 30 seconds, for a .pdf that is new since start
		// and not empty. The files != null check covers a missing folder, for which listFiles
		// returns null.
		for (int i = 0; i < 150 && pdf == null; i++) {
			Thread.sleep(200);
			File[] files = dir.listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				if (files[j].getName().endsWith(".pdf")
						&& files[j].lastModified() >= start && files[j].length() > 0) {
					pdf = files[j];
				}
			}
		}
		assertNotNull("no PDF in " + dir, pdf);
		Thread.sleep(500);
		String data = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		pdf.delete();
		// Page[^s] matches each page object but not the /Type /Pages tree node, so two printed
		// pages give exactly two matches.
		Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(data);
		int pages = 0;
		while (m.find()) {
			pages++;
		}
		assertEquals(2, pages);
	}
}
