package com.obdatix.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

/**
 * A cell of a grid table, tag "cell": a box at row and column (Element2's grid place). Its
 * content is the cell itself (paragraphs as children), or the single element it holds when that
 * element is not a plain box (an input, an image, ...).
 */
public class TableCell2 extends Element2 {
	/** The merged cell that covers this one, while the grid is edited. */
	public TableCell2 mergedInto;
	public boolean selected;
	/** Data binding of the cell: a query (sql on connection conn) or a named data set, with a filter. */
	public String sqlText;
	public String connName;
	public String dataSet;
	public String dataFilter;
	/** Where the bound rows expand: 0 down, 1 right (attribute direction "v" or "h", as 扩展方向 sets it). */
	public int direction;

	public TableCell2(XDoc doc) {
		super(doc);
	}

	public TableCell2(XDoc doc, HashMap map) {
		super(doc, map);
	}

	/** A cell holding content (see setContent). */
	public TableCell2(Element2 content) {
		super(content.doc);
		setContent(content);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "cell";
		sqlText = "";
		connName = "";
		dataSet = "";
		dataFilter = "";
		direction = 0;
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		sqlText = AttrUtil.getString(map, "sql", sqlText);
		connName = AttrUtil.getString(map, "conn", connName);
		dataSet = AttrUtil.getString(map, "rowset", dataSet);
		dataFilter = AttrUtil.getString(map, "filter", dataFilter);
		direction = "h".equals(AttrUtil.getString(map, "direction", direction == 1 ? "h" : "v")) ? 1 : 0;
		extraAttributes.remove("sql");
		extraAttributes.remove("conn");
		extraAttributes.remove("rowset");
		extraAttributes.remove("filter");
		extraAttributes.remove("direction");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("sql", sqlText);
		map.put("conn", connName);
		map.put("rowset", dataSet);
		map.put("filter", dataFilter);
		map.put("direction", direction == 1 ? "h" : "v");
		map.putAll(templateAttrs);
		return map;
	}

	protected DocNode createCopy(XDoc doc) {
		return new TableCell2(doc, getAttMap());
	}

	public Object clone() {
		return new TableCell2(doc, getAttMap());
	}

	/** The held element, or the cell itself when it holds paragraphs. */
	public Element2 getContent() {
		if (children.size() == 1 && children.get(0) instanceof Element2) {
			return (Element2) children.get(0);
		}
		return this;
	}

	/**
	 * A plain box gives the cell its style and children; another element becomes the cell's only
	 * child. The cell keeps its name and its place in the grid.
	 */
	public void setContent(Element2 content) {
		if (content == this) {
			return;
		}
		if (content.getClass() == Element2.class || content instanceof TableCell2) {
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
		} else {
			children.clear();
			children.add(content);
			layoutContent();
		}
		invalidate();
	}

	/** Sizes a held element to the cell. */
	public void layoutContent() {
		Element2 c = getContent();
		if (c != this) {
			c.x = 0;
			c.y = 0;
			c.width = width;
			c.height = height;
		}
	}

	public void setFrame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		layoutContent();
	}

	public void updateBounds(Rectangle r) {
		setFrame(r.x, r.y, r.width, r.height);
	}

	/** Paints the cell with its top left corner at the origin of g. */
	public void render(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(-x, -y);
		paint(g2);
		g2.dispose();
	}

	/** Rows of the cell's binding: the named data set, else sqlText on connection connName. */
	public RowSet queryRows(SqlSession qp) throws HgException {
		return doc.getRowSet(qp, dataSet, connName, sqlText, true);
	}

	/** The cell whose content shows here: the covering merged cell, else this. */
	public TableCell2 resolveMerged() {
		return mergedInto != null ? mergedInto : this;
	}
}
