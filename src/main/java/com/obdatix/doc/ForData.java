package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * Graphic text, tag "gtext": a line of text drawn as a shape stretched to fill the box, in the
 * fill colour (the line colour when there is no fill).
 */
public class ForData extends Element2 {
	public String text;

	public ForData(XDoc doc) {
		super(doc);
	}

	public ForData(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "gtext";
		text = "";
	}

	protected DocNode createCopy(XDoc doc) {
		return new ForData(doc, getAttMap());
	}

	public Object clone() {
		return new ForData(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		text = AttrUtil.getString(map, "text", text);
		extraAttributes.remove("text");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("text", text);
		map.putAll(templateAttrs);
		return map;
	}

	/** The text outline scaled to the box. */
	protected Shape buildShape(Graphics2D g) {
		if (text.length() == 0) {
			return super.buildShape(g);
		}
		FontRenderContext frc = g.getFontRenderContext();
		// 字体, 粗体 and 斜体 of the property panel (bold unless set to false)
		int style = ("false".equals(extraAttributes.get("bold")) ? 0 : Font.BOLD) | ("true".equals(extraAttributes.get("italic")) ? Font.ITALIC : 0);
		String fontName = AttrUtil.getString(extraAttributes, "fontName", "");
		GlyphVector gv = FontManager.getFont(fontName.length() > 0 ? fontName : TextElement.defaultFont.getName(), style, 64f).createGlyphVector(frc, text);
		Shape s = gv.getOutline();
		Rectangle2D b = s.getBounds2D();
		if (b.getWidth() <= 0 || b.getHeight() <= 0) {
			return super.buildShape(g);
		}
		AffineTransform at = AffineTransform.getScaleInstance(width / b.getWidth(), height / b.getHeight());
		at.translate(-b.getX(), -b.getY());
		return at.createTransformedShape(s);
	}

	/** Without a fill colour the outline (bent by distort too) is filled in the line colour. */
	public Shape beginPaint(Graphics2D g2) {
		Shape shape = super.beginPaint(g2);
		if (fillColor == null && lineColor != null) {
			g2.setColor(lineColor);
			g2.fill(shape);
		}
		return shape;
	}

	/** The border is drawn only round a filled text. */
	public void endPaint(Graphics2D g2, Shape shape) {
		if (fillColor != null) {
			super.endPaint(g2, shape);
		}
	}
}
