/*
 * Defines a closed outline built from cubic curves over the inherited point list: the first point
 * starts the path, each following group of three points adds one curveTo, and closePath joins the
 * end back to the start. Copies rebuild the element from its attribute map.
 */
package com.obdatix.doc;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.HashMap;

/**
 * 曲线元素：第一个点为起点，其后每三个点构成一段三次曲线
 */
public class CurveElement extends PolygonModel {

	protected DocNode createCopy(XDoc doc) {
		return new CurveElement(doc, getAttMap());
	}

	public CurveElement(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	public CurveElement(XDoc doc) {
		super(doc);
	}

	protected void initIdentity() {
		super.initIdentity();
		this.bodyText = "curve";
	}

	public Object clone() {
		return new CurveElement(this.doc, getAttMap());
	}

	protected Shape buildShape(Graphics2D g) {
		GeneralPath gp = new GeneralPath();
		if (this.pointList != null && this.pointList.size() > 0) {
			Point p = (Point) this.pointList.get(0);
			gp.moveTo(p.x, p.y);
			// With 6 points, i=1 uses points 1 to 3, then i=4 stops because 4+2 is not below 6, so
			// leftover points short of a full group are skipped.
			for (int i = 1; i + 2 < this.pointList.size(); i += 3) {
				Point p1 = (Point) this.pointList.get(i);
				Point p2 = (Point) this.pointList.get(i + 1);
				Point p3 = (Point) this.pointList.get(i + 2);
				gp.curveTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
			}
			gp.closePath();
		}
		return gp;
	}

}
