package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.util.HashMap;

/**
 * A cell of a grid table, tag "cell": a box at row and column spanning rowSpan rows and colSpan
 * columns. Its position and size come from the table.
 */
public class TableCell2 extends Element2 {
	public int row;
	public int col;
	public int rowSpan;
	public int colSpan;
	/** The merged cell that covers this one, while the grid is edited. */
	public TableCell2 mergedInto;
	public boolean selected;

	public TableCell2(XDoc doc) {
		super(doc);
	}

	public TableCell2(XDoc doc, HashMap map) {
		super(doc, map);
	}

	/** A cell holding a copy of content's attributes and children. */
	public TableCell2(Element2 content) {
		super(content.doc);
		setContent(content);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "cell";
		rowSpan = 1;
		colSpan = 1;
	}

	protected DocNode createCopy(XDoc doc) {
		return new TableCell2(doc, getAttMap());
	}

	public Object clone() {
		return new TableCell2(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		row = AttrUtil.getInt(map, "row", row);
		col = AttrUtil.getInt(map, "col", col);
		rowSpan = AttrUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = AttrUtil.getInt(map, "colSpan", colSpan);
		extraAttributes.remove("row");
		extraAttributes.remove("col");
		extraAttributes.remove("rowSpan");
		extraAttributes.remove("colSpan");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("row", String.valueOf(row));
		map.put("col", String.valueOf(col));
		map.put("rowSpan", String.valueOf(rowSpan));
		map.put("colSpan", String.valueOf(colSpan));
		map.putAll(templateAttrs);
		return map;
	}

	/** The cell is its own content box. */
	public Element2 getContent() {
		return this;
	}

	/** Takes the style and children of content; the cell keeps its place in the grid. */
	public void setContent(Element2 content) {
		if (content == this) {
			return;
		}
		int r = row, c = col, rs = rowSpan, cs = colSpan, cx = x, cy = y, w = width, h = height;
		String n = name;
		setAttMap(content.getAttMap());
		row = r;
		col = c;
		rowSpan = rs;
		colSpan = cs;
		x = cx;
		y = cy;
		width = w;
		height = h;
		name = n;
		bodyText = "cell";
		children.clear();
		children.addAll(content.children);
		invalidate();
	}

	/** The cell whose content shows here: the covering merged cell, else this. */
	public TableCell2 resolveMerged() {
		return mergedInto != null ? mergedInto : this;
	}
}
