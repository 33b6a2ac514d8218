/*
 * Element that draws another group of the same document, found by its group name, scaled to fit
 * inside its own box. The name is stored under the "gname" attribute, and copies are rebuilt from
 * the attribute map.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

// 引用图形
public class GShapeRef extends Element2 {
	public String groupName;

	@Override
	protected DocNode createCopy(XDoc doc) {
		return new GShapeRef(doc, getAttMap());
	}

	@Override
	public Object clone() {
		return new GShapeRef(doc, getAttMap());
	}

	public GShapeRef(XDoc doc, HashMap attMap) {
		super(doc, attMap);
	}

	public GShapeRef(XDoc doc) {
		super(doc);
	}

	@Override
	protected void initIdentity() {
		super.initIdentity();
		bodyText = "gshape";
		cache = null;
		groupName = "";
	}

	@Override
	public void setAttMap(HashMap attMap) {
		super.setAttMap(attMap);
		groupName = AttrUtil.getString(attMap, "gname", groupName);
	}

	@Override
	public HashMap getAttMap() {
		HashMap ret = super.getAttMap();
		ret.put("gname", groupName);
		ret.putAll(templateAttrs);
		return ret;
	}

	@Override
	protected void paintContent(Graphics2D g, Shape shape) {
		// When no group matches the name, nothing is drawn.
		Element2 ele = DocLoader.findGroup(doc, groupName);
		if (ele != null) {
			ele.doc.scale = doc.scale; // 沿用本文档scale
			// The graphics are clipped to this element's box plus one pixel on each axis.
			Graphics2D g_ = (Graphics2D) g.create(0, 0, width + 1, height + 1);
			// Scale is the inner size over the group's size; width 110, lineWidth 5 and group
			// width 50 give (110-10)/50 = 2.0.
			g_.transform(AffineTransform.getScaleInstance((width - lineWidth * 2.0)
					/ ele.width, (height - lineWidth * 2.0) / ele.height));
			ele.paint(g_);
			g_.dispose();
		}
	}
}
