package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

	/**
	 * A cell bound to rows (rowset, or sql on conn) repeats its table row (direction 0) or column
	 * (1) once per row: the line's cells run as the children of a list (RowSetDocument) named as
	 * the cell. The other cells run once and move down or right past the repeated lines.
	 */
	public DocNode evaluate(SqlSession qp) throws HgException {
		HashMap[] lines = { new HashMap(), new HashMap() };
		for (int i = 0; i < children.size(); i++) {
			TableCell2 c = children.get(i) instanceof TableCell2 ? (TableCell2) children.get(i) : null;
			if (c != null && (c.dataSet.length() > 0 || c.sqlText.length() > 0)) {
				RowSetDocument list = new RowSetDocument(doc);
				list.name = c.name;
				list.rowSetName = c.dataSet;
				list.connName = c.connName;
				list.sqlText = c.sqlText;
				for (int j = 0; j < children.size(); j++) {
					if (line(children.get(j), c.direction) == line(c, c.direction)) {
						list.children.add(children.get(j));
					}
				}
				lines[c.direction].put(new Integer(line(c, c.direction)), list.evaluate(qp));
			}
		}
		Element2 rest = new Element2(doc);
		for (int i = 0; i < children.size(); i++) {
			if (!lines[0].containsKey(new Integer(line(children.get(i), 0)))
					&& !lines[1].containsKey(new Integer(line(children.get(i), 1)))) {
				rest.children.add(children.get(i));
			}
		}
		QueryItem result = (QueryItem) createCopy(DocEngine.getResultDoc(qp));
		evaluateAttributes(qp, result);
		rest.renderChildrenInto(qp, result);
		for (int i = 0; i < result.children.size(); i++) {
			place(result.children.get(i), lines, 0, 0);
		}
		for (int d = 0; d < 2; d++) {
			for (Iterator it = lines[d].values().iterator(); it.hasNext();) {
				Element2 items = (Element2) it.next();
				for (int k = 0; k < items.children.size(); k++) {
					Element2 item = (Element2) items.children.get(k);
					for (int i = 0; i < item.children.size(); i++) {
						place(item.children.get(i), lines, d, k);
						result.children.add(item.children.get(i));
					}
				}
			}
		}
		result.rowHeights = grow(result.rowHeights, DEFAULT_ROW_HEIGHT, lines[0]);
		result.columnWidths = grow(result.columnWidths, DEFAULT_COLUMN_WIDTH, lines[1]);
		return result;
	}

	/** The row (direction 0) or column (1) of a cell; -1 for a node that is no cell. */
	private static int line(Object n, int direction) {
		return n instanceof Element2 ? (direction == 0 ? ((Element2) n).row : ((Element2) n).col) : -1;
	}

	/** The first line of the result that a line takes, past the lines repeated before it. */
	private static int start(HashMap lines, int line) {
		int at = line;
		for (Iterator it = lines.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (((Integer) e.getKey()).intValue() < line) {
				at += ((Element2) e.getValue()).children.size() - 1;
			}
		}
		return at;
	}

	/** Moves a result cell past the repeated lines, and k lines on in direction d. */
	private static void place(Object n, HashMap[] lines, int d, int k) {
		if (n instanceof Element2) {
			Element2 e = (Element2) n;
			e.row = start(lines[0], e.row) + (d == 0 ? k : 0);
			e.col = start(lines[1], e.col) + (d == 1 ? k : 0);
		}
	}

	/** The sizes of list with a repeated line's size once per repetition. */
	private static String grow(String list, int dflt, HashMap lines) {
		int[] s = sizes(list, dflt);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			Element2 items = (Element2) lines.get(new Integer(i));
			String part = join(items != null ? items.children.size() : 1, s[i]);
			sb.append(sb.length() > 0 && part.length() > 0 ? "," : "").append(part);
		}
		return sb.toString();
	}

	protected void paintShape(Graphics2D g) {
		layout();
		super.paintShape(g);
	}
}
