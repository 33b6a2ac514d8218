package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.HashMap;

/**
 * A straight line, tag "line", from (x1, y1) to (x2, y2) in document coordinates (attributes
 * startX, startY, endX, endY, as the property panel names them); x, y, width and height are kept
 * as the bounds of the two points.
 */
public class LineElement extends Element2 {
	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public LineElement(XDoc doc) {
		super(doc);
	}

	public LineElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "line";
		x1 = 0;
		y1 = 0;
		x2 = 96;
		y2 = 0;
	}

	protected DocNode createCopy(XDoc doc) {
		return new LineElement(doc, getAttMap());
	}

	public Object clone() {
		return new LineElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		x1 = AttrUtil.getInt(map, "startX", x1);
		y1 = AttrUtil.getInt(map, "startY", y1);
		x2 = AttrUtil.getInt(map, "endX", x2);
		y2 = AttrUtil.getInt(map, "endY", y2);
		extraAttributes.remove("startX");
		extraAttributes.remove("startY");
		extraAttributes.remove("endX");
		extraAttributes.remove("endY");
		Rectangle r = boundsOf(this);
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("startX", String.valueOf(x1));
		map.put("startY", String.valueOf(y1));
		map.put("endX", String.valueOf(x2));
		map.put("endY", String.valueOf(y2));
		map.putAll(templateAttrs);
		return map;
	}

	/** The rectangle spanned by the two end points. */
	public static Rectangle boundsOf(LineElement le) {
		return new Rectangle(Math.min(le.x1, le.x2), Math.min(le.y1, le.y2), Math.abs(le.x2 - le.x1),
				Math.abs(le.y2 - le.y1));
	}

	/**
	 * Draws the arrow heads of attributes startArrow and endArrow (0 none, 1 open, 2 triangle,
	 * 3 circle, 4 diamond) with the line's bounds at (px, py).
	 */
	public void paintDecoration(Graphics2D g, int px, int py) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(px - x, py - y);
		g2.setColor(lineColor != null ? lineColor : Color.BLACK);
		g2.setStroke(new BasicStroke((float) Math.max(1, lineWidth)));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paintHead(g2, AttrUtil.getInt(extraAttributes, "startArrow", 0), x1, y1, x2, y2);
		paintHead(g2, AttrUtil.getInt(extraAttributes, "endArrow", 0), x2, y2, x1, y1);
		g2.dispose();
	}

	/** One head at (tx, ty) pointing away from (fx, fy). */
	private void paintHead(Graphics2D g, int type, int tx, int ty, int fx, int fy) {
		if (type <= 0) {
			return;
		}
		double size = Math.max(6, lineWidth * 3);
		double a = Math.atan2(ty - fy, tx - fx);
		double lx = tx - size * Math.cos(a - Math.PI / 6), ly = ty - size * Math.sin(a - Math.PI / 6);
		double rx = tx - size * Math.cos(a + Math.PI / 6), ry = ty - size * Math.sin(a + Math.PI / 6);
		if (type == 1) {
			g.draw(new Line2D.Double(tx, ty, lx, ly));
			g.draw(new Line2D.Double(tx, ty, rx, ry));
		} else if (type == 3) {
			g.fill(new Ellipse2D.Double(tx - size / 2, ty - size / 2, size, size));
		} else {
			Path2D.Double p = new Path2D.Double();
			p.moveTo(tx, ty);
			p.lineTo(lx, ly);
			if (type == 4) {
				p.lineTo(tx - 2 * size * Math.cos(a) * Math.cos(Math.PI / 6), ty - 2 * size * Math.sin(a) * Math.cos(Math.PI / 6));
			}
			p.lineTo(rx, ry);
			p.closePath();
			g.fill(p);
		}
	}

	protected Shape buildShape(Graphics2D g) {
		return new Line2D.Double(x1 - x, y1 - y, x2 - x, y2 - y);
	}
}
