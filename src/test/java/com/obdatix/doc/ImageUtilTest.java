/*
 * Covers three ImageUtil paths: encoding an image as a PNG data URI and loading it back, plainly
 * or as a two-colour pattern; writing a Java2D path as text and parsing it back; and loading
 * images from XImgLib plug-ins named in doc.xImgLib. Shapes are compared by their segment
 * listings, since shape objects have no useful equality.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XImgLib;
import com.talvezo.util.SysMgr;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class ImageUtilTest {

	/** An encoded image loads back; with "$" it is a pattern recoloured to the two colours. */
	@Test
	public void encodedImageLoadsBackAndRecolours() {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, Color.BLACK.getRGB());
		img.setRGB(1, 0, Color.WHITE.getRGB());
		// One black and one white pixel, so the pattern load below shows which colour replaces
		// which.
		String src = ImageUtil.encode(img);
		assertTrue(src.startsWith("data:image/png;base64,"));

		BufferedImage back = ImageUtil.loadImage(null, null, src, null, null, false);
		assertEquals(Color.BLACK.getRGB(), back.getRGB(0, 0));
		assertEquals(Color.WHITE.getRGB(), back.getRGB(1, 0));

		// With the $ prefix, black comes back as the first colour given (red) and white as the
		// second (blue).
		BufferedImage pattern = ImageUtil.loadImage(null, null, "$" + src, Color.RED, Color.BLUE, false);
		assertEquals(Color.RED.getRGB(), pattern.getRGB(0, 0));
		assertEquals(Color.BLUE.getRGB(), pattern.getRGB(1, 0));

		// An empty source or a missing file yields null rather than an exception.
		assertNull(ImageUtil.loadImage(null, null, "", null, null, false));
		assertNull(ImageUtil.loadImage(null, null, "no/such/file.png", null, null, false));
	}

	/** toPath writes what parseShape reads back; the SVG and VML forms parse alike. */
	@Test
	public void pathTextRoundTrip() {
		GeneralPath p = new GeneralPath();
		p.moveTo(1, 2);
		p.lineTo(10.5f, 2);
		p.quadTo(12, 4, 10, 8);
		p.curveTo(8, 9, 4, 9, 1, 8);
		p.closePath();
		// Each segment becomes a one-letter command (m, l, q, c, x) with comma-separated
		// coordinates. Whole numbers are printed without a decimal part.
		String text = ImageUtil.toPath(p);
		assertEquals("m 1,2 l 10.5,2 q 12,4,10,8 c 8,9,4,9,1,8 x", text);
		assertEquals(segments(p), segments(ImageUtil.parseShape(text)));

		// Upper-case commands with spaces, and lower-case ones with commas, a repeated l point
		// list and a trailing e, must give the same segments.
		assertEquals(segments(ImageUtil.parseShape("M 0 0 L 10 0 L 10 5 Z")),
				segments(ImageUtil.parseShape("m 0,0 l 10,0,10,5 x e")));
	}

	/** An image library named in doc.xImgLib serves its images as "?x" + library + "_" + name. */
	@Test
	public void libraryImagesLoadByName() {
		SysMgr.getProperty("doc.xImgLib");
		SysMgr.setProperty("doc.xImgLib", GreenLib.class.getName());
		// init rereads the property, so it is called again in finally to drop the test library for
		// later tests.
		ImageUtil.init();
		try {
			assertEquals(1, ImageUtil.getLibraries().size());
			// The ?x prefix, then the library name, an underscore and the image name: here library
			// green, image dot.
			BufferedImage img = ImageUtil.loadImage(null, null, "?xgreen_dot", null, null, false);
			assertEquals(Color.GREEN.getRGB(), img.getRGB(0, 0));
		} finally {
			SysMgr.setProperty("doc.xImgLib", "");
			ImageUtil.init();
		}
	}

	public static class GreenLib implements XImgLib {
		public String getName() {
			return "green";
		}

		public String[] getImgs() {
			return new String[] { "dot" };
		}

		public BufferedImage getImg(String name) {
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, Color.GREEN.getRGB());
			return name.equals("dot") ? img : null;
		}
	}

	/**
	 * Lists each segment as its type code and all six coordinate slots. A fresh array per segment
	 * stops values from an earlier, longer segment showing in the unused slots.
	 */
	private static ArrayList segments(Shape s) {
		ArrayList ret = new ArrayList();
		double[] v = new double[6];
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(v);
			ret.add(type + ":" + java.util.Arrays.toString(v));
			v = new double[6];
		}
		return ret;
	}
}
