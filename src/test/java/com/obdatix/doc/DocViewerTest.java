/*
 * Checks that DocViewer, used here as a JpdViewer, lays an XDoc out into paintable pages. It also
 * checks that DocLoader.save writes a .jpd file that a JpdViewer opens and PaintHelper.readJar
 * reads back.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.jpd.JpdViewer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class DocViewerTest {
	/**
	 * The first paragraph sets breakPage, so the document lays out as two pages.
	 */
	private static final String TWO_PAGES = "<xdoc><body><para breakPage=\"true\"><text>One</text></para>"
			+ "<para><text>Two</text></para></body></xdoc>";

	/** Ink of page (from 0) painted by the viewer onto a 200 x 300 image. */
	private static int ink(JpdViewer v, int page) {
		// The image starts fully transparent, so any pixel with nonzero alpha (the top byte) was
		// painted. A page past the end paints nothing and counts 0.
		BufferedImage img = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		v.print(g, page, 0, 0, 200, 300);
		g.dispose();
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if ((img.getRGB(x, y) >>> 24) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void laysEachPageIntoTheViewer() throws Exception {
		DocViewer v = new DocViewer(null);
		v.showDocument(XmlWriter.parse(TWO_PAGES));
		assertTrue(ink(v, 0) > 0);
		assertTrue(ink(v, 1) > 0);
		assertEquals(0, ink(v, 2));
	}

	/** The viewer saves through DocLoader.save, the format taken from the extension. */
	@Test
	public void savesByExtensionAndReopens() throws Exception {
		File f = File.createTempFile("viewer", ".jpd");
		f.deleteOnExit();
		DocLoader.save(XmlWriter.parse(TWO_PAGES), f.getPath());
		JpdViewer v = new JpdViewer();
		v.open(f.getPath());
		assertTrue(ink(v, 1) > 0);
		assertEquals(0, ink(v, 2));
		InputStream in = new FileInputStream(f);
		try {
			// readJar parses the saved file back, and its two paragraphs show that both pages
			// survived the save.
			assertEquals(2, PaintHelper.readJar(in).paraList.size());
		} finally {
			in.close();
		}
	}
}
