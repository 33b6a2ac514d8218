package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * A graphic element of the document: a node with a position and size. Every shape and block
 * class derives from it through Element2.
 */
public class Control extends DocNode {
	public int x;
	public int y;
	public int width;
	public int height;
	/** Placement against the text: "embed" (inline), "top" or "bottom"; attribute zPosition. */
	public String kind;
	/** Visibility: "true", "false" or a condition; attribute visible. */
	public String visibleExpr;

	public Control(XDoc doc) {
		super(doc);
	}

	public Control(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		width = 96;
		height = 96;
		kind = "";
		visibleExpr = "";
	}

	protected DocNode createCopy(XDoc doc) {
		return new Control(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		x = AttrUtil.getInt(map, "left", x);
		y = AttrUtil.getInt(map, "top", y);
		width = AttrUtil.getInt(map, "width", width);
		height = AttrUtil.getInt(map, "height", height);
		kind = AttrUtil.getString(map, "zPosition", kind);
		visibleExpr = AttrUtil.getString(map, "visible", visibleExpr);
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("left", String.valueOf(x));
		map.put("top", String.valueOf(y));
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("zPosition", kind);
		map.put("visible", visibleExpr);
		map.putAll(templateAttrs);
		return map;
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	/**
	 * The element painted on a transparent image of its own size (at least 1x1), at the
	 * document's scale.
	 */
	public static BufferedImage toImage(Control c) {
		double s = c.doc != null ? c.doc.scale : 1.0;
		BufferedImage img = new BufferedImage(Math.max(1, (int) Math.ceil(c.width * s) + 1),
				Math.max(1, (int) Math.ceil(c.height * s) + 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(s, s);
		g.translate(-c.x, -c.y);
		c.paint(g);
		g.dispose();
		return img;
	}

	/** Paints the element at its position; a plain Control has nothing to paint. */
	public void paint(Graphics2D g) {
	}
}
