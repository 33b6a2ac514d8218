/*
 * Checks that ImageFilters builds its filter list again from the doc.xImgFilter property once its
 * static filters field is null, and that applyFilter finds a plug-in by its getName value. The
 * field and the property are shared by every test, so both are reset in finally.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;

import com.hg.xdoc.XImgFilter;
import com.hg.xdoc.XImgFilterEditor;
import com.talvezo.util.SysMgr;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageFiltersTest {

	/**
	 * After the filter list is reset (as the applet does before it sets its configuration), the
	 * plug-ins named in doc.xImgFilter are loaded again and applied by name.
	 */
	@Test
	public void pluginFiltersLoadAgainAfterAReset() {
		SysMgr.getProperty("doc.xImgFilter");
		// With the cached list cleared, the next lookup reads the plug-in class name set below.
		ImageFilters.filters = null;
		SysMgr.setProperty("doc.xImgFilter", RedFilter.class.getName());
		try {
			BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
			BufferedImage out = ImageFilters.applyFilter(img, "red", "");
			assertEquals(Color.RED.getRGB(), out.getRGB(1, 1));
			assertEquals(1, ImageFilters.getFilters().size());
		} finally {
			SysMgr.setProperty("doc.xImgFilter", "");
			ImageFilters.filters = null;
		}
	}

	/**
	 * Minimal plug-in: it ignores params and returns a new image of the same size filled red.
	 * createEditor returns null, so it has no editor.
	 */
	public static class RedFilter implements XImgFilter {
		public String getName() {
			return "red";
		}

		public String getDescription() {
			return "red";
		}

		public BufferedImage filter(BufferedImage img, String params) {
			BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < img.getWidth(); x++) {
				for (int y = 0; y < img.getHeight(); y++) {
					ret.setRGB(x, y, Color.RED.getRGB());
				}
			}
			return ret;
		}

		public XImgFilterEditor createEditor() {
			return null;
		}
	}
}
