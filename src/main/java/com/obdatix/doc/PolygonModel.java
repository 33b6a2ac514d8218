/*
 * Holds a polygon's vertices in two forms kept in step: pointList of Points and pointsAttr, an
 * "x,y,x,y" string read from and written to the "points" attribute. buildShape makes an open
 * polyline, a smoothed curve when curved is set, or, when pointsAttr holds a bare side count and
 * the list is empty, a regular polygon fitted to the element's width and height. With no points
 * and no side count it defers to Element2.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.NumberParser;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/** 多边形的数据模型 */
public class PolygonModel extends Element2 {


	public ArrayList pointList; // 存放顶角坐标,pointsAttr必须与pointList保持同步
	public String pointsAttr; // 保存顶角坐标的属性
	public boolean curved; // 是否弯曲

	protected DocNode createCopy(XDoc tpl) {
		return new PolygonModel(tpl,getAttMap());
	}
	public PolygonModel(XDoc tpl,HashMap attMap) 
	{
		super(tpl,attMap);
	}

	public PolygonModel(XDoc tpl) {
		super(tpl);
	}

	protected void initIdentity() { // 初始化缺省属性
		super.initIdentity();
		bodyText = "polygon";
		pointsAttr = "";
		pointList = new ArrayList();
		curved = false;
	}

	public void setAttMap(HashMap attMap) {
		super.setAttMap(attMap);
		curved = AttrUtil.getBoolean(attMap, "curve", curved);
		// Points are parsed only when the key is present and non-empty, and values are taken in
		// pairs, so an odd trailing value is dropped; e.g. "1,2,3" gives one point (1,2). A lone
		// side count such as "5" leaves an empty list. A non-integer value makes Integer.parseInt
		// throw NumberFormatException.
		if (attMap.containsKey("points")) {
			pointsAttr = AttrUtil.getString(attMap, "points", "");
			if (pointsAttr.length() > 0) {
				String[] values = pointsAttr.split(","); 
				this.pointList = new ArrayList();
				if(values.length>=2){
					for (int i = 0; i < values.length/2; i++) {
						pointList.add(new Point(Integer.parseInt(values[i * 2]), Integer.parseInt(values[i * 2 + 1])));
					}
				}
			}
		}
	}

	public HashMap getAttMap() {
		HashMap attMap = super.getAttMap();
		// Template attributes are merged first so that points and curve overwrite them; arc is
		// always dropped.
		attMap.putAll(templateAttrs);
		attMap.put("points", this.pointsAttr);
		attMap.put("curve", String.valueOf(curved));
		attMap.remove("arc");
		return attMap;
	}

	public Object clone() {
		return new PolygonModel(doc,getAttMap());
	}

	protected Shape buildShape(Graphics2D g2) {
		GeneralPath path = new GeneralPath();
		if (pointList != null && pointList.size() > 0) {
			Point firstPoint = (Point)pointList.get(0);
			path.moveTo(firstPoint.x, firstPoint.y);
			if(!curved){
				for (int i = 1; i < pointList.size(); i++) {
					Point dot =(Point)pointList.get(i);
					path.lineTo(dot.x, dot.y);
				}
				return path;
			}
			else{// 生成弯曲的曲线图形
				// Needs at least three points. Each middle vertex is a control point ending at the
				// integer midpoint to the next vertex, and the last segment ends exactly on the
				// final vertex. With four points p0..p3 this gives moveTo p0, quad(p1,
				// mid(p1,p2)), quad(p2, p3). With one or two points only the moveTo remains.
				if(pointList.size()>2){
					Point mid = new Point();
					int i=1;
					for (i=1;i<pointList.size()-2;i++)
					{
						Point p1 = copyPoint((Point)pointList.get(i));
						Point p2 = copyPoint((Point)pointList.get(i + 1));
						mid.setLocation((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
						path.quadTo(p1.x, p1.y, mid.x, mid.y);
					}
					Point p1 = copyPoint((Point)pointList.get(i));
					Point p2 = copyPoint((Point)pointList.get(i+1));
					path.quadTo(p1.x, p1.y, p2.x, p2.y);
					return path;
				}
			}
		}
		else if(pointsAttr.length()>0 && pointsAttr.indexOf(',')<0)//属性里面是边数
		{
			int sides = NumberParser.parseInt(pointsAttr);
			if(sides>2){
				// Builds the polygon on the unit circle starting at -90 degrees (the top). For
				// even counts the start moves half a step, so four sides begin at -45 and form an
				// axis-aligned square.
				double start=-90;
				if (sides % 2 == 0)
					start=start+180.0/sides;
				path.moveTo((float)Math.cos(Math.toRadians(start)),(float)Math.sin(Math.toRadians(start)));
				for(int i=1;i<=sides;i++)
					path.lineTo((float)Math.cos(Math.toRadians(360.0/sides*i+start)),(float)Math.sin(Math.toRadians(360.0/sides*i+start)));
				path.closePath();
				//支持尺寸
				Shape shape = path;
				AffineTransform t = new AffineTransform();
				Rectangle2D nowRect = shape.getBounds2D();
				t = new AffineTransform();
				// The shape is scaled so its bounds match the element's width and height, then
				// translated so the bounds start at (0,0). A count of 2 or less falls through to
				// the empty path.
				t.scale(width/ nowRect.getWidth(),height / nowRect.getHeight());
				Shape rs = t.createTransformedShape(shape);
				Rectangle2D rect = rs.getBounds2D();
				t = new AffineTransform();
				t.translate(-rect.getX(),-rect.getY());
				shape = t.createTransformedShape(rs);
				return shape;
			}
		}
		else
			return super.buildShape(g2);
		return path;
	}
	private Point copyPoint(Point dot){
		Point newDot = new Point();
		newDot.setLocation(dot.x, dot.y);
		return newDot;
	}

	/** 将顶角点的列表同步到pointsAttr */
	public void syncPointsString() {
		StringBuffer sb = new StringBuffer();
		if(pointList!=null && pointList.size()>0)
		{
			// An empty or null list yields "", which clears pointsAttr.
			for (int i = 0; i < pointList.size(); i++) {
				Point pt = (Point)pointList.get(i);
				if(i>0)
					sb.append(",");
				sb.append(pt.x).append(",").append(pt.y);
			}
		}
		pointsAttr = sb.toString();
	}
}
