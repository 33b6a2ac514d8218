/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A stroke that lays a pattern along the path: the glyphs of a text (outlined and/or filled), a
 * shape repeated at the stroke width, or a line style (0 plain, 1 double line, 2 wave).
 */
public class CustomStroke implements Stroke {
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/** The pattern items in item space (advancing along +x, centred on y = 0) and their advances. */
	private Shape[] items;
	private float[] advances;
	private boolean draw = false;
	private boolean fill = true;
	private int style = -1;
	private float width;

	public CustomStroke(String text, Font font, boolean draw, boolean fill) {
		GlyphVector gv = font.createGlyphVector(FRC, text.length() == 0 ? " " : text);
		int n = gv.getNumGlyphs();
		items = new Shape[n];
		advances = new float[n];
		float mid = (float) (gv.getVisualBounds().getY() + gv.getVisualBounds().getHeight() / 2);
		for (int i = 0; i < n; i++) {
			double gx = gv.getGlyphPosition(i).getX();
			items[i] = AffineTransform.getTranslateInstance(-gx, -mid).createTransformedShape(gv.getGlyphOutline(i));
			advances[i] = Math.max(1f, gv.getGlyphMetrics(i).getAdvance());
		}
		this.draw = draw;
		this.fill = fill || !draw;
		this.width = 1;
	}

	public CustomStroke(int style, float width) {
		this.style = style;
		this.width = width;
	}

	public CustomStroke(Shape shape, float width) {
		Rectangle2D b = shape.getBounds2D();
		double k = b.getHeight() > 0 ? width / b.getHeight() : 1;
		AffineTransform t = AffineTransform.getScaleInstance(k, k);
		t.translate(-b.getX(), -b.getCenterY());
		items = new Shape[] { t.createTransformedShape(shape) };
		advances = new float[] { (float) Math.max(1, b.getWidth() * k + width / 2) };
		this.width = width;
	}

	public Shape createStrokedShape(Shape p) {
		if (style >= 0) {
			return styled(p);
		}
		GeneralPath laid = lay(p);
		if (draw && !fill) {
			return new BasicStroke(width).createStrokedShape(laid);
		}
		if (draw) {
			GeneralPath both = new GeneralPath(laid);
			both.append(new BasicStroke(width).createStrokedShape(laid), false);
			return both;
		}
		return laid;
	}

	/** The items placed one after the other along the flattened path, turned to its direction. */
	private GeneralPath lay(Shape p) {
		GeneralPath out = new GeneralPath();
		PathIterator it = p.getPathIterator(null, 1);
		float[] c = new float[6];
		float mx = 0, my = 0, lx = 0, ly = 0;
		float next = 0; // distance along the current segment where the next item starts
		int i = 0;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				mx = lx = c[0];
				my = ly = c[1];
				next = 0;
			} else {
				float x = type == PathIterator.SEG_CLOSE ? mx : c[0];
				float y = type == PathIterator.SEG_CLOSE ? my : c[1];
				float dx = x - lx, dy = y - ly;
				float len = (float) Math.sqrt(dx * dx + dy * dy);
				if (len > 0) {
					double angle = Math.atan2(dy, dx);
					while (next < len) {
						AffineTransform t = AffineTransform.getTranslateInstance(lx + dx * next / len, ly + dy * next / len);
						t.rotate(angle);
						out.append(t.createTransformedShape(items[i % items.length]), false);
						next += advances[i % items.length];
						i++;
					}
					next -= len;
				}
				lx = x;
				ly = y;
			}
			it.next();
		}
		return out;
	}

	private Shape styled(Shape p) {
		if (style == 1) {
			// two lines of a third of the width each, a third apart
			Shape outer = new BasicStroke(width).createStrokedShape(p);
			Shape inner = new BasicStroke(width / 3).createStrokedShape(p);
			java.awt.geom.Area a = new java.awt.geom.Area(outer);
			a.subtract(new java.awt.geom.Area(inner));
			return a;
		}
		if (style == 2) {
			GeneralPath wave = new GeneralPath();
			float w = Math.max(1, width);
			wave.moveTo(0, 0);
			wave.quadTo(w, -w, w * 2, 0);
			wave.quadTo(w * 3, w, w * 4, 0);
			items = new Shape[] { new BasicStroke(Math.max(1, width / 3)).createStrokedShape(wave) };
			advances = new float[] { w * 4 };
			return lay(p);
		}
		return new BasicStroke(width).createStrokedShape(p);
	}
}
