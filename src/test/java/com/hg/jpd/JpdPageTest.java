/*
 * Round-trips a page through the Jpd file form. Drawing calls on a JpdPage are recorded into a
 * byte stream, read back with JpdGraphics.read, replayed by a JpdViewer onto a transparent 100 by
 * 100 ARGB image, and then checked region by region with the ink counter.
 */
package com.hg.jpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class JpdPageTest {

	/**
	 * Counts the pixels in the half-open box x0..x1 by y0..y1 whose alpha is not zero; the target
	 * image starts fully transparent, so every counted pixel was painted by the replay.
	 */
	private static int ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if ((img.getRGB(x, y) >>> 24) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	/** What is drawn on a page comes back, through the file form, where it was drawn. */
	@Test
	public void recordsSavesAndReplaysAPage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpdGraphics jg = new JpdGraphics(out);
		Jpd jpd = jg.addJpd(100, 100);
		JpdPage page = jpd.addPage();
		Graphics2D g = (Graphics2D) page.create();
		g.translate(20, 20);
		g.clipRect(0, 0, 10, 10);
		g.setColor(Color.RED);
		g.fillRect(-20, -20, 100, 100); // clipped to 20..30
		g.dispose();
		page.setColor(Color.BLUE);
		page.setFont(new Font("Dialog", Font.BOLD, 20));
		page.drawString("W", 50, 80);
		page.dispose();
		page.fillRect(0, 0, 100, 100); // after the page ended: not recorded
		jg.close();

		Jpd read = JpdGraphics.read(new ByteArrayInputStream(out.toByteArray()));
		JpdViewer viewer = new JpdViewer();
		read.setViewer(viewer);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D target = img.createGraphics();
		viewer.print(target, 0, 0, 0, 100, 100);
		target.dispose();

		// The clip is 10 by 10 pixels, so exactly 100 pixels carry ink both in 20..30 and in the
		// wider 0..40 box, which shows the red fill went no further than the clip.
		assertEquals(0xFFFF0000, img.getRGB(25, 25));
		assertEquals(100, ink(img, 20, 20, 30, 30));
		assertEquals(100, ink(img, 0, 0, 40, 40)); // nothing outside the clip
		assertTrue(ink(img, 45, 55, 75, 85) > 20); // the letter
		// This box lies away from both the red square and the letter, so zero ink there also shows
		// that the full-page fillRect made after dispose was not replayed.
		assertEquals(0, ink(img, 80, 0, 100, 50));
	}
}
