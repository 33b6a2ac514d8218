/*
 * Holds an image element whose src and drawType attributes are read in setAttMap and written in
 * getAttMap. The decoded image lives in the inherited cache field, filled by image() through
 * ImageUtil's shared cache. Both autoSize and paintContent go through image().
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * An image, tag "img": the source (a path, URL or encoded image data) drawn into the box as
 * displayMode says.
 */
public class ImageElement extends Element2 {
	public static final String FIELD_DISPLAY_MODE = "drawType";
	public static final String DRAW_STRETCH = "stretch";
	public static final String DRAW_FIT = "fit";
	public static final String DRAW_REPEAT = "repeat";
	public static final String DRAW_CENTER = "center";
	public static final String DRAW_ACTUAL = "actual";
	public static final String DRAW_NINE_GRID = "ninegrid";
	/** Path, URL or encoded image data. */
	public String src;
	/** One of the DRAW_ constants; attribute drawType. */
	public String displayMode;

	public ImageElement(XDoc doc) {
		super(doc);
	}

	public ImageElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "img";
		lineColor = null;
		src = "";
		displayMode = DRAW_STRETCH;
	}

	protected DocNode createCopy(XDoc doc) {
		return new ImageElement(doc, getAttMap());
	}

	public Object clone() {
		return new ImageElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		src = AttrUtil.getString(map, "src", src);
		displayMode = AttrUtil.getString(map, FIELD_DISPLAY_MODE, displayMode);
		// Taken out of the extra attributes because the fields now hold them.
		extraAttributes.remove("src");
		extraAttributes.remove(FIELD_DISPLAY_MODE);
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("src", src);
		map.put(FIELD_DISPLAY_MODE, displayMode);
		map.putAll(templateAttrs);
		return map;
	}

	private BufferedImage image() {
		// A loaded image is reused; a failed load leaves the cache without an image, so the next
		// call tries again.
		if (!(cache instanceof BufferedImage)) {
			cache = ImageUtil.loadImage(doc, null, src, null, null, true);
		}
		return (BufferedImage) cache;
	}

	/** Takes the image's own size when sizeMode asks for it. */
	public void autoSize() {
		BufferedImage img = image();
		// Applies only when the image loads and the element has no children; "autoheight" keeps
		// the width and "autowidth" keeps the height.
		if (img != null && sizeMode != "normal" && children.isEmpty()) {
			if (sizeMode != "autoheight") {
				width = img.getWidth();
			}
			if (sizeMode != "autowidth") {
				height = img.getHeight();
			}
			return;
		}
		super.autoSize();
	}

	protected void paintContent(Graphics2D g, Shape shape) {
		BufferedImage img = image();
		if (img == null) {
			return;
		}
		int iw = img.getWidth();
		int ih = img.getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		// Clipping to the shape keeps every mode inside the element's outline.
		g2.clip(shape);
		if (displayMode.equals(DRAW_ACTUAL)) {
			g2.drawImage(img, 0, 0, null);
		} else if (displayMode.equals(DRAW_CENTER)) {
			g2.drawImage(img, (width - iw) / 2, (height - ih) / 2, null);
		} else if (displayMode.equals(DRAW_FIT)) {
			// For example, a 200x100 box and a 400x100 image give s = 0.5, so the image is drawn
			// at 200x50 at (0, 25).
			double s = Math.min((double) width / iw, (double) height / ih);
			int w = (int) (iw * s);
			int h = (int) (ih * s);
			g2.drawImage(img, (width - w) / 2, (height - h) / 2, w, h, null);
		} else if (displayMode.equals(DRAW_REPEAT)) {
			// Tiles start at the top left; the clip cuts the last row and column.
			for (int y = 0; y < height; y += ih) {
				for (int x = 0; x < width; x += iw) {
					g2.drawImage(img, x, y, null);
				}
			}
		} else if (displayMode.equals(DRAW_NINE_GRID) && iw > 2 && ih > 2) {
			int cw = iw / 3;
			int ch = ih / 3;
			int[] sx = { 0, cw, iw - cw, iw };
			int[] sy = { 0, ch, ih - ch, ih };
			int[] dx = { 0, cw, width - cw, width };
			int[] dy = { 0, ch, height - ch, height };
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					g2.drawImage(img, dx[c], dy[r], dx[c + 1], dy[r + 1], sx[c], sy[r], sx[c + 1], sy[r + 1], null);
				}
			}
		} else {
			// Stretch, and any other mode, fill the whole box.
			g2.drawImage(img, 0, 0, width, height, null);
		}
		g2.dispose();
	}
}
