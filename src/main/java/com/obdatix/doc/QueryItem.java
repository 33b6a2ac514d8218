package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * A grid table, tag "table": cells (TableCell2 or other elements) placed by their row and column,
 * with the column widths and row heights as comma-separated lists. A merged cell spans colSpan
 * columns and rowSpan rows; the cells it covers are not children.
 */
public class QueryItem extends Element2 {
	public static final int DEFAULT_COLUMN_WIDTH = 80;
	public static final int DEFAULT_ROW_HEIGHT = 24;
	/** Comma-separated column widths; attribute colWidths. */
	public String columnWidths;
	/** Comma-separated row heights; attribute rowHeights. */
	public String rowHeights;

	public QueryItem(XDoc doc) {
		super(doc);
	}

	public QueryItem(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "table";
		lineColor = null;
		columnWidths = "";
		rowHeights = "";
	}

	protected DocNode createCopy(XDoc doc) {
		return new QueryItem(doc, getAttMap());
	}

	public Object clone() {
		return new QueryItem(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		columnWidths = AttrUtil.getString(map, "colWidths", columnWidths);
		rowHeights = AttrUtil.getString(map, "rowHeights", rowHeights);
		extraAttributes.remove("colWidths");
		extraAttributes.remove("rowHeights");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("colWidths", columnWidths);
		map.put("rowHeights", rowHeights);
		map.putAll(templateAttrs);
		return map;
	}

	static int[] sizes(String list, int dflt) {
		if (list == null || list.trim().length() == 0) {
			return new int[0];
		}
		String[] s = list.split(",");
		int[] ret = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			try {
				ret[i] = Integer.parseInt(s[i].trim());
			} catch (NumberFormatException e) {
				ret[i] = dflt;
			}
		}
		return ret;
	}

	static String join(int n, int value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/** Makes an empty grid of rows x cols cells with the default sizes. */
	public void setGridSize(int rows, int cols) {
		children.clear();
		columnWidths = join(cols, DEFAULT_COLUMN_WIDTH);
		rowHeights = join(rows, DEFAULT_ROW_HEIGHT);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				TableCell2 cell = new TableCell2(doc);
				cell.row = r;
				cell.col = c;
				Element2.setText(cell, "");
				children.add(cell);
			}
		}
		layout();
	}

	/** Makes an empty grid of rows x cols cells, each rowHeight high and colWidth wide. */
	public void initGrid(int rows, int cols, int rowHeight, int colWidth) {
		setGridSize(rows, cols);
		columnWidths = join(cols, colWidth);
		rowHeights = join(rows, rowHeight);
		layout();
	}

	/** Places every cell from its row, column and spans; the table takes the grid's size. */
	public void layout() {
		int[] cw = sizes(columnWidths, DEFAULT_COLUMN_WIDTH);
		int[] rh = sizes(rowHeights, DEFAULT_ROW_HEIGHT);
		int[] cx = new int[cw.length + 1];
		int[] ry = new int[rh.length + 1];
		for (int i = 0; i < cw.length; i++) {
			cx[i + 1] = cx[i] + cw[i];
		}
		for (int i = 0; i < rh.length; i++) {
			ry[i + 1] = ry[i] + rh[i];
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Element2) {
				Element2 c = (Element2) children.get(i);
				// A cell that a merged cell covers, as the table editor saves them, is no child.
				if (getCell(c.row, c.col) != c) {
					children.remove(i--);
					continue;
				}
				int c0 = Math.min(c.col, cw.length);
				int c1 = Math.min(c.col + Math.max(1, c.colSpan), cw.length);
				int r0 = Math.min(c.row, rh.length);
				int r1 = Math.min(c.row + Math.max(1, c.rowSpan), rh.length);
				c.x = cx[c0];
				c.y = ry[r0];
				c.width = cx[c1] - cx[c0];
				c.height = ry[r1] - ry[r0];
				if (c instanceof TableCell2) {
					((TableCell2) c).layoutContent();
				}
			}
		}
		width = cx[cw.length];
		height = ry[rh.length];
	}

	/** The cell at row and column, or the merged cell covering it; null if none. */
	public Element2 getCell(int row, int col) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Element2) {
				Element2 c = (Element2) children.get(i);
				if (row >= c.row && row < c.row + Math.max(1, c.rowSpan) && col >= c.col
						&& col < c.col + Math.max(1, c.colSpan)) {
					return c;
				}
			}
		}
		return null;
	}

	public void autoSize() {
		layout();
	}

	protected void paintShape(Graphics2D g) {
		layout();
		super.paintShape(g);
	}
}
