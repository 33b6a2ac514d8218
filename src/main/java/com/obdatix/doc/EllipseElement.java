/*
 * An ellipse element that keeps its arc settings in three fields and rebuilds its outline from
 * them inside a box of width by height at the origin. setAttMap reads the angles and arc type,
 * keeping the current value for any key that is absent, and getAttMap writes them back as strings.
 * buildShape then chooses a full ellipse or one of the four partial shapes.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

/**
 * An ellipse, tag "ellipse"; with an angle extent under 360 it is an arc, a ring, a chord or a
 * pie, as arcType says.
 */
public class EllipseElement extends Element2 {
	public static final String ARC = "arc";
	public static final String RING = "ring";
	public static final String CHORD = "chord";
	public static final String PIE = "pie";
	public int angleStart;
	public int angleExtent;
	public String arcType;

	public EllipseElement(XDoc doc) {
		super(doc);
	}

	public EllipseElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	/**
	 * Defaults give a closed full ellipse, because an extent of 360 takes the first branch of
	 * buildShape.
	 */
	protected void initIdentity() {
		super.initIdentity();
		bodyText = "ellipse";
		angleStart = 0;
		angleExtent = 360;
		arcType = PIE;
	}

	protected DocNode createCopy(XDoc doc) {
		return new EllipseElement(doc, getAttMap());
	}

	public Object clone() {
		return new EllipseElement(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		angleStart = AttrUtil.getInt(map, "angleStart", angleStart);
		angleExtent = AttrUtil.getInt(map, "angleExtent", angleExtent);
		arcType = AttrUtil.getString(map, "arcType", arcType);
		// These keys are taken out of extraAttributes so that only the fields hold them.
		extraAttributes.remove("angleStart");
		extraAttributes.remove("angleExtent");
		extraAttributes.remove("arcType");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("angleStart", String.valueOf(angleStart));
		map.put("angleExtent", String.valueOf(angleExtent));
		map.put("arcType", arcType);
		map.putAll(templateAttrs);
		return map;
	}

	protected Shape buildShape(Graphics2D g) {
		// Any multiple of 360 counts as whole, so 0, 720 and -360 all draw the full ellipse.
		if (angleExtent % 360 == 0) {
			return new Ellipse2D.Double(0, 0, width, height);
		}
		if (arcType.equals(RING)) {
			Area a = new Area(new Arc2D.Double(0, 0, width, height, angleStart, angleExtent, Arc2D.PIE));
			// Ring thickness is a quarter of the shorter side, but at least 1. For 100 by 40, t is
			// 10, so the hole is the ellipse at 10,10 sized 80 by 20.
			double t = Math.max(1, Math.min(width, height) / 4.0);
			a.subtract(new Area(new Ellipse2D.Double(t, t, width - 2 * t, height - 2 * t)));
			return a;
		}
		// Any arcType other than ARC or CHORD falls through to a pie.
		int type = arcType.equals(ARC) ? Arc2D.OPEN : arcType.equals(CHORD) ? Arc2D.CHORD : Arc2D.PIE;
		return new Arc2D.Double(0, 0, width, height, angleStart, angleExtent, type);
	}
}
