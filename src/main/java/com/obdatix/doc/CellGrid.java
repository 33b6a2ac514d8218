/*
 * Keeps an editable grid model of a table element: per-column widths, per-row heights, a map from
 * (column, row) positions to cell elements, and merged regions keyed by their top-left position.
 * The constructor unpacks the element's comma-separated sizes and its child cells, then empties
 * the element, so rebuildElement must run to write the grid back into it. The current selection (a
 * mode plus a cell range, column range or row range) is what deletion, insertion, merging, copying
 * and style edits act on, and most edits end by asking the document to refresh. Geometry methods
 * turn grid positions into pixel rectangles by summing scaled widths and heights from index zero.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellGrid
{
	/**
	 * The table element the grid was read from and that rebuildElement writes back into.
	 */
	private QueryItem element;

	private DocEditor document;

	/**
	 * Built from the element after the constructor has emptied it; getLayout returns it unchanged.
	 */
	private TableEditor2 layout;

	/**
	 * Row heights in unscaled units, indexed by row; rows past the end of the array use
	 * defaultRowHeight, so the array may be shorter than the grid.
	 */
	public int[] p = new int[0];

	/**
	 * Column widths in unscaled units, indexed by column, read through columnWidth; columns past
	 * the end use defaultColumnWidth.
	 */
	public int[] q = new int[0];

	/**
	 * Keys are Point2(column, row). For a merged region only its top-left position holds an entry;
	 * the covered positions are kept absent.
	 */
	public Map cells = new HashMap();

	public static final int SELECT_CELLS = 0;

	public static final int SELECT_COLUMNS = 2; // 整列选择

	public static final int SELECT_ROWS = 1; // 整行选择

	public static final int SELECT_ALL = 3; // 全部选择

	public int selectionMode = SELECT_CELLS; // 选择状态

	/**
	 * Used in SELECT_CELLS mode: x and y are the top-left column and row, width and height are
	 * counts of cells.
	 */
	private SelectionRange selection = new SelectionRange(0, 0, 1, 1); // 当前选择范围

	/**
	 * Inclusive column range: x is the first selected column and y the last.
	 */
	private Point columnRange = new Point(0,0);

	/**
	 * Inclusive row range: x is the first selected row and y the last.
	 */
	private Point rowRange = new Point(0,0);

	/**
	 * Static, so shared by every grid; used for rows with no stored height.
	 */
	public static int defaultRowHeight = 24;

	public static int defaultColumnWidth = 96;

	/**
	 * Maps each region's top-left Point2 to the SelectionRange it covers.
	 */
	private Map mergedRegions = new HashMap();

	public CellGrid(DocEditor document, QueryItem element)
	{
		this.document = document;
		this.element = element;
		String[] cw = element.columnWidths.split(",");
		String[] cr = element.rowHeights.split(",");
		q = new int[cw.length];
		p = new int[cr.length];
		for (int i = 0; i < q.length; i++)
			q[i] = NumberParser.parseInt(cw[i], defaultColumnWidth);
		for (int i = 0; i < p.length; i++)
			p[i] = NumberParser.parseInt(cr[i], defaultRowHeight);
		// Only TableCell2 children are read, and the map stores each cell's content rather than
		// the cell itself.
		for (int i = 0; i < element.children.size(); i++)
		{
			if (element.children.get(i) instanceof TableCell2)
			{
				TableCell2 cell = (TableCell2) element.children.get(i);
				cells.put(new Point2(cell.col, cell.row), cell.getContent());
				if (cell.colSpan > 1 || cell.rowSpan > 1)
					mergedRegions.put(new Point2(cell.col, cell.row), new SelectionRange(cell.col,
							cell.row, cell.colSpan, cell.rowSpan));
			}
		}
		// Runs after all children are read, because a covered cell may come before its region's
		// anchor in child order; afterwards only the anchor keeps content.
		Iterator iter = mergedRegions.keySet().iterator();
		while (iter.hasNext())
		{
			SelectionRange range = (SelectionRange) mergedRegions.get(iter.next());
			for (int i = 0; i < range.width; i++)
			{
				for (int j = 0; j < range.height; j++)
				{
					if (i != 0 || j != 0)
						cells.remove(new Point2(range.x + i, range.y + j));
				}
			}
		}
		// The element's children and sizes are reset here, so until rebuildElement runs the
		// element no longer describes the table.
		element.children.clear();
		element.columnWidths = String.valueOf(defaultColumnWidth);
		element.rowHeights = String.valueOf(defaultRowHeight);
		layout = new TableEditor2(document, element);
	}

	public int scaledColumnWidth(int column)
	{
		return document.toPixels(columnWidth(column));
	}

	public int scaledRowHeight(int r)
	{
		return document.toPixels(rowHeight(r));
	}

	public int columnWidth(int x)
	{
		// An index past the array falls back to the default width; a negative index is not
		// guarded.
		return x < q.length ? q[x] : defaultColumnWidth;
	}

	public int rowHeight(int r)
	{
		return r < p.length ? p[r] : defaultRowHeight;
	}

	public QueryItem getElement()
	{
		return element;
	}

	/**
	 * Turns each map entry into a TableCell2 child: stored TableCell2 objects are reused, other
	 * elements are wrapped in a new one, and position and span come from the map key and
	 * mergedRegions.
	 */
	public QueryItem rebuildElement()
	{
		element.children.clear();

		// These hold the highest column and row index reached, not counts, including the extent of
		// spans.
		int numberOfColumns = 0;
		int numberOfRows = 0;

		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			Element2 cell = (Element2) cells.get(p);
			TableCell2 newCell;
			if (cell instanceof TableCell2)
				newCell = (TableCell2) cell;
			else
			{
				newCell = new TableCell2(element.doc);
				newCell.setContent(cell);
			}
			newCell.col = p.x;
			newCell.row = p.y;
			if (newCell.col > numberOfColumns)
				numberOfColumns = newCell.col;
			if (newCell.row > numberOfRows)
				numberOfRows = newCell.row;
			if (mergedRegions.containsKey(p))
			{
				SelectionRange range = (SelectionRange) mergedRegions.get(p);
				newCell.colSpan = range.width;
				newCell.rowSpan = range.height;
				// Example: an anchor at column 2 with colSpan 3 reaches column 4, so widths for
				// columns 0 to 4 are written.
				if (newCell.col + newCell.colSpan - 1 > numberOfColumns)
					numberOfColumns = newCell.col + newCell.colSpan - 1;
				if (newCell.row + newCell.rowSpan - 1 > numberOfRows)
					numberOfRows = newCell.row + newCell.rowSpan - 1;
			}
			else
				newCell.colSpan = newCell.rowSpan = 1;
			newCell.setContent(newCell.getContent());
			element.children.add(newCell);
		}

		StringBuffer b = new StringBuffer();
		// Width and height are sums of unscaled sizes; with an empty map one width and one height
		// are still written.
		element.width = 0;
		for (int i = 0; i <= numberOfColumns; i++)
		{
			if (i > 0)
				b.append(",");
			element.width += columnWidth(i);
			b.append(columnWidth(i));
		}
		element.columnWidths = b.toString();
		b.setLength(0);

		element.height = 0;
		for (int i = 0; i <= numberOfRows; i++)
		{
			if (i > 0)
				b.append(",");
			element.height += rowHeight(i);
			b.append(rowHeight(i));
		}
		// Sizes changed, so the element's cache is cleared.
		element.cache = null;
		element.rowHeights = b.toString();
		element.sizeMode = "autosize";

		return element;
	}

	/**
	 * In SELECT_CELLS mode the passed range object is stored and then grown in place so merged
	 * regions anchored on its bottom row or right column fit inside it.
	 */
	public void setSelection(int mode, Object value)
	{
		selectionMode = mode;
		if (mode == SELECT_CELLS)
		{
			// Despite its name this holds the tallest height found among regions anchored on the
			// bottom row. Example: range (0,0,2,1) with a region of height 3 anchored at (1,0)
			// grows to height 3.
			int adjustCols = 1;
			selection = (SelectionRange) value;

			for (int i = 0; i < selection.width; i++)
			{
				Point2 p = new Point2(selection.x + i, selection.y + selection.height - 1);
				if (mergedRegions.containsKey(p))
				{
					SelectionRange range = (SelectionRange) mergedRegions.get(p);
					if (range.height > adjustCols)
						adjustCols = range.height;
				}
			}
			selection.height = selection.height + adjustCols - 1;

			// Runs on the already grown height; holds the widest width among regions anchored on
			// the right column.
			int adjustRows = 1;
			for (int i = 0; i < selection.height; i++)
			{
				Point2 p = new Point2(selection.x + selection.width - 1, selection.y + i);
				if (mergedRegions.containsKey(p))
				{
					SelectionRange range = (SelectionRange) mergedRegions.get(p);
					if (range.width > adjustRows)
						adjustRows = range.width;
				}
			}
			selection.width = selection.width + adjustRows - 1;
			// The property view follows the top-left cell, and is left as it is when that position
			// is empty.
			Element2 active = getCell(selection.x, selection.y);
			if (active != null)
				document.propertyView.refreshProperties(active);
		}
		else if (mode == SELECT_COLUMNS)
			columnRange = (Point) value;
		else if (mode == SELECT_ROWS)
			rowRange = (Point) value;
	}

	/**
	 * Walks the horizontal coordinate with column widths to find the column, and the vertical one
	 * with row heights to find the row. The loops stop only once the running sum passes the
	 * coordinate.
	 */
	public Point2 cellAt(Point point)
	{
		// A negative coordinate falls in column or row 0, since the first sum already exceeds it.
		Point2 cell = new Point2();
		int cumulativeWidth = 0;
		for (int i = 0; true; i++)
		{
			cumulativeWidth += scaledColumnWidth(i);
			if (cumulativeWidth > point.x)
			{
				cell.x = i;
				int cumulativeHeight = 0;
				for (int j = 0; true; j++)
				{
					cumulativeHeight += scaledRowHeight(j);
					if (cumulativeHeight > point.y)
					{
						cell.y = j;
						break;
					}
				}
				break;
			}
		}
		// A position inside any merged region is snapped to that region's top-left anchor.
		Iterator iter = mergedRegions.keySet().iterator();
		while (iter.hasNext())
		{
			SelectionRange range = (SelectionRange) mergedRegions.get(iter.next());
			if (range.contains(cell.x, cell.y))
			{
				cell.x = range.x;
				cell.y = range.y;
			}
		}
		return cell;
	}

	/**
	 * Only SELECT_ALL and SELECT_COLUMNS can give true; a cell-mode selection spanning the column
	 * does not count.
	 */
	public boolean inColumnRange(int x)
	{
		if (selectionMode == SELECT_ALL)
			return true;
		if (selectionMode == SELECT_COLUMNS && x >= columnRange.x && x <= columnRange.y)
			return true;
		return false;
	}

	public boolean inRowRange(int y)
	{
		if (selectionMode == SELECT_ALL)
			return true;
		if (selectionMode == SELECT_ROWS && y >= rowRange.x && y <= rowRange.y)
			return true;
		return false;
	}

	public boolean inSelection(int column, int row)
	{
		if (selectionMode == SELECT_ALL)
			return true;
		if (selectionMode == SELECT_COLUMNS && column >= columnRange.x && column <= columnRange.y)
			return true;
		if (selectionMode == SELECT_ROWS && row >= rowRange.x && row <= rowRange.y)
			return true;
		if (selectionMode == SELECT_CELLS && selection.contains(column, row))
			return true;
		return false;
	}

	public Element2 getCell(int column, int row)
	{
		return getCell(column, row, false);
	}

	/**
	 * With isCreate set, a missing position gets a new empty TableCell2 that is stored in the map;
	 * merged regions are not consulted.
	 */
	public Element2 getCell(int column, int row, boolean isCreate)
	{
		Point2 p = new Point2(column, row);
		Element2 cell = (Element2) cells.get(p);
		if (isCreate && cell == null)
		{
			cell = new TableCell2(element.doc);
			cell.col = column;
			cell.row = row;
			cells.put(p, cell);
		}
		cells.get(new Point2(0, 0));
		return cell;
	}

	/**
	 * A null cell clears the position; otherwise the cell's own col and row are set to match its
	 * key.
	 */
	public void setCell(int column, int row, Element2 cell)
	{
		if (cell == null)
			cells.remove(new Point2(column, row));
		else
		{
			cell.col = column;
			cell.row = row;
			cells.put(new Point2(column, row), cell);
		}
		document.refreshView();
	}

	/**
	 * row and column must be non-negative; otherwise the offset loops never reach them. The x
	 * offset and width come from column widths, and the y offset and height from row heights.
	 */
	public Rectangle cellBounds(int column, int row)
	{
		Point left = new Point();
		Point size = new Point();
		int cumulativeLeft = 0;
		for (int i = 0; true; i++)
		{
			if (i == column)
			{
				left.x = cumulativeLeft;
				size.x = scaledColumnWidth(i);
				break;
			}
			cumulativeLeft += scaledColumnWidth(i);
		}
		int cumulativeTop = 0;
		for (int i = 0; true; i++)
		{
			if (i == row)
			{
				left.y = cumulativeTop;
				size.y = scaledRowHeight(i);
				break;
			}
			cumulativeTop += scaledRowHeight(i);
		}
		// For a region anchor the size is summed over all spanned columns and rows. Example:
		// anchor at (1,0) spanning 2 columns with scaled widths 96, 96, 50 gives x 96 and width
		// 146.
		if (mergedRegions.containsKey(new Point2(column, row)))
		{
			SelectionRange range = (SelectionRange) mergedRegions.get(new Point2(column, row));
			size = new Point(0, 0);
			for (int i = 0; i < range.width; i++)
				size.x += scaledColumnWidth(i + column);
			for (int i = 0; i < range.height; i++)
				size.y += scaledRowHeight(i + row);
		}
		return new Rectangle(left.x, left.y, size.x, size.y);
	}

	/**
	 * Counts the anchor position too, not only covered positions.
	 */
	public boolean isInMergedRegion(int column, int row)
	{
		Iterator iter = mergedRegions.keySet().iterator();
		while (iter.hasNext())
		{
			if (((SelectionRange) mergedRegions.get(iter.next())).contains(column, row))
				return true;
		}
		return false;
	}

	/**
	 * SELECT_ALL gives (0,0); column and row modes leave the other coordinate at 0.
	 */
	public Point2 getSelectionOrigin()
	{
		Point2 p = new Point2();
		if (selectionMode == SELECT_COLUMNS)
			p.x = columnRange.x;
		else if (selectionMode == SELECT_ROWS)
			p.y = rowRange.x;
		else if (selectionMode == SELECT_CELLS)
		{
			p.x = selection.x;
			p.y = selection.y;
		}
		return p;
	}

	/**
	 * The width is in pixels and is applied to each column of the inclusive range.
	 */
	public void setSelectedColumnWidth(int width)
	{
		for (int i = columnRange.x; i <= columnRange.y; i++)
			setColumnWidth(i, width);
	}

	public void setSelectedRowHeight(int height)
	{
		for (int i = rowRange.x; i <= rowRange.y; i++)
			setRowHeight(i, height);
	}

	/**
	 * The pixel width is clamped at zero and converted with document.toUnits before storing.
	 */
	public void setColumnWidth(int column, int width)
	{
		if (width < 0)
			width = 0;
		int w = document.toUnits(width);
		// Grows the array so column fits, filling the gap with defaults. Example: length 2 and
		// column 4 gives length 5, entries 2 and 3 default.
		if (column >= q.length)
		{
			int[] cw = new int[column + 1];
			System.arraycopy(q, 0, cw, 0, q.length);
			for (int i = q.length; i < column; i++)
				cw[i] = defaultColumnWidth;
			q = cw;
		}
		q[column] = w;
		// Cells in the column are invalidated so they lay out again at the new width.
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			if (p.x == column)
				((Element2) cells.get(p)).invalidate();
		}
		document.refreshView();
	}

	public void setRowHeight(int row, int height)
	{
		if (height < 0)
			height = 0;
		int h = document.toUnits(height);
		// Here p is still the row-height field; inside the loop below a local p hides it.
		if (row >= p.length)
		{
			int[] rh = new int[row + 1];
			System.arraycopy(p, 0, rh, 0, p.length);
			for (int i = p.length; i < row; i++)
				rh[i] = defaultRowHeight;
			p = rh;
		}
		p[row] = h;
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			if (p.y == row)
				((Element2) cells.get(p)).invalidate();
		}
		document.refreshView();
	}

	/**
	 * In SELECT_CELLS mode empty positions outside every merged region get a new cell stored in
	 * the map, so calling this fills the grid. Other modes return only existing cells, in map
	 * iteration order.
	 */
	public List getSelectedCells()
	{
		List list = new ArrayList();
		if (selectionMode == SELECT_CELLS)
		{
			for (int i = 0; i < selection.width; i++)
			{
				for (int j = 0; j < selection.height; j++)
				{
					Element2 cell = getCell(selection.x + i, selection.y + j);
					if (cell != null)
						list.add(cell);
					else if (!isInMergedRegion(selection.x + i, selection.y + j))
					{
						cell = new TableCell2(element.doc);
						cell.col = selection.x + i;
						cell.row = selection.y + j;
						cells.put(new Point2(selection.x + i, selection.y + j), cell);
						list.add(cell);
					}
				}
			}
		}
		else
		{
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (inSelection(p.x, p.y))
					list.add(cells.get(p));
			}
		}
		return list;
	}

	public void setStyleProperty(String name, Object value)
	{
		List list = getSelectedCells();

		// lineWeight is stored as weight, and a leading colon is dropped from other names.
		if (name.equals("lineWeight"))
			name = "weight";
		else if (name.startsWith(":"))
			name = name.substring(1);

		String val;
		// Null becomes an empty string and colors become hex text through ColorParser.
		if (value == null)
			val = "";
		else if (value instanceof Color)
			val = ColorParser.toHexString((Color) value);
		else
			val = value.toString();

		for (int i = 0; i < list.size(); i++)
		{
			Element2 cell = (Element2) list.get(i);
			// $translate$ wraps cell text instead of setting an attribute: Total becomes
			// {%t('Total')%}. Empty text and text already starting with {% are left alone.
			if (name.equals("$translate$"))
			{
				String text = cell.toString();
				if (text.length() > 0 && !text.startsWith("{%"))
				{
					String s = "{%t('" + text + "')%}";
					Element2.setText(cell, s);
				}
			}
			else
				cell.setAttribute(name, val);
		}
		document.refreshView();
	}

	/**
	 * Each selected cell is edited through a CanvasElement and the element it returns replaces the
	 * cell at the same position.
	 */
	public void applyCellStyle(String name, Object value)
	{
		List list = getSelectedCells();
		for (int i = 0; i < list.size(); i++)
		{
			Element2 cell = (Element2) list.get(i);
			// Coordinates are read before editing and passed to setCell, which stamps them on the
			// returned element.
			int c = cell.col;
			int r = cell.row;
			CanvasElement editor = CanvasElement.create(document, cell);
			editor.setProperty(name, value);
			cell = (Element2) editor.toElement();
			// The size cache is dropped so the edited cell is measured again.
			cell.sizeCache = null;
			setCell(c, r, cell);
		}
		document.refreshView();
	}

	/**
	 * Follows the same editor path as applyCellStyle.
	 */
	public void applyCellAttribute(String name, Object value)
	{
		List list = getSelectedCells();
		for (int i = 0; i < list.size(); i++)
		{
			Element2 cell = (Element2) list.get(i);
			int c = cell.col;
			int r = cell.row;
			CanvasElement editor = CanvasElement.create(document, cell);
			editor.setProperty(name, value);
			cell = (Element2) editor.toElement();
			cell.sizeCache = null;
			setCell(c, r, cell);
		}
		document.refreshView();
	}

	public void deleteSelection()
	{
		// Each position in the range loses its content and any region anchored there; regions
		// anchored outside the range are kept.
		if (selectionMode == SELECT_CELLS)
		{
			for (int i = 0; i < selection.width; i++)
			{
				for (int j = 0; j < selection.height; j++)
				{
					Point2 p = new Point2(selection.x + i, selection.y + j);
					cells.remove(p);
					mergedRegions.remove(p);
				}
			}
		}
		else if (selectionMode == SELECT_COLUMNS)
		{
			// When the array reaches past the last selected column the range is cut out. Example:
			// length 5, columns 1 to 2, gives [q0, q3, q4].
			if (q.length > columnRange.y)
			{
				int[] n = new int[q.length - (columnRange.y - columnRange.x + 1)];
				if (columnRange.x > 0)
					System.arraycopy(q, 0, n, 0, columnRange.x);
				if (q.length - columnRange.y - 1 > 0)
					System.arraycopy(q, columnRange.y + 1, n, columnRange.x, q.length
							- columnRange.y - 1);
				q = n;
			}
			else if (q.length > columnRange.x)
			{
				if (columnRange.x > 0)
				{
					int[] n = new int[columnRange.x];
					System.arraycopy(q, 0, n, 0, columnRange.x);
					q = n;
				}
				else
					q = new int[0];
			}
			// Cells right of the range move left by the number of deleted columns; cells inside it
			// are dropped. Their col and row fields are not rewritten here, and rebuildElement
			// takes positions from the map keys.
			Map newCells = new HashMap();
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (p.x < columnRange.x)
					newCells.put(p, cells.get(p));
				else if (p.x > columnRange.y)
					newCells.put(
							new Point2(p.x - (columnRange.y - columnRange.x + 1), p.y),
							cells.get(p));
			}
			cells = newCells;
			Map newRegions = new HashMap();
			iter = mergedRegions.keySet().iterator();
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (p.x < columnRange.x)
					newRegions.put(p, mergedRegions.get(p));
				else if (p.x > columnRange.y)
				{
					SelectionRange range = (SelectionRange) mergedRegions.get(p);
					// The region object is shifted in place so its x matches its new key.
					range.x -= columnRange.y - columnRange.x + 1;
					newRegions.put(new Point2(p.x - (columnRange.y - columnRange.x + 1), p.y),
							range);
				}
			}
			mergedRegions = newRegions;
		}
		else if (selectionMode == SELECT_ROWS)
		{
			if (p.length > rowRange.y)
			{
				int[] n = new int[p.length - (rowRange.y - rowRange.x + 1)];
				if (rowRange.x > 0)
					System.arraycopy(p, 0, n, 0, rowRange.x);
				if (p.length - rowRange.y - 1 > 0)
					System.arraycopy(p, rowRange.y + 1, n, rowRange.x, p.length - rowRange.y - 1);
				p = n;
			}
			else if (p.length > rowRange.x)
			{
				if (rowRange.x > 0)
				{
					int[] n = new int[rowRange.x];
					System.arraycopy(p, 0, n, 0, rowRange.x);
					p = n;
				}
				else
					p = new int[0];
			}
			Map newCells = new HashMap();
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext())
			{
				// The loop variable is named c so the row-height field p stays visible.
				Point2 c = (Point2) iter.next();
				if (c.y < rowRange.x)
					newCells.put(c, cells.get(c));
				else if (c.y > rowRange.y)
					newCells.put(
							new Point2(c.x, c.y - (rowRange.y - rowRange.x + 1)),
							cells.get(c));
			}
			cells = newCells;
			Map newRegions = new HashMap();
			iter = mergedRegions.keySet().iterator();
			while (iter.hasNext())
			{
				Point2 c = (Point2) iter.next();
				if (c.y < rowRange.x)
					newRegions.put(c, mergedRegions.get(c));
				else if (c.y > rowRange.y)
				{
					SelectionRange range = (SelectionRange) mergedRegions.get(c);
					range.y -= rowRange.y - rowRange.x + 1;
					newRegions.put(new Point2(c.x, c.y - (rowRange.y - rowRange.x + 1)),
							range);
				}
			}
			mergedRegions = newRegions;
		}
		else if (selectionMode == SELECT_ALL)
		{
			cells.clear();
			mergedRegions.clear();
			p = new int[0];
			q = new int[0];
		}
		document.refreshView();
	}

	/**
	 * Works only on a multi-cell range in SELECT_CELLS mode. Regions anchored inside the range are
	 * removed first, then the range becomes one region whose anchor cell exists and whose other
	 * cells lose their content.
	 */
	public void mergeSelection()
	{
		if (selectionMode != SELECT_CELLS || selection.width <= 1 && selection.height <= 1)
			return;
		for (int i = 0; i < selection.width; i++)
		{
			for (int j = 0; j < selection.height; j++)
			{
				Point2 sel = new Point2(selection.x + i, selection.y + j);
				if (mergedRegions.containsKey(sel))
				{
					mergedRegions.remove(sel);
					if (cells.containsKey(sel))
					{
						Element2 cell = (Element2) cells.get(sel);
						cell.invalidate();
					}
				}
			}
		}
		mergedRegions.put(new Point2(selection.x, selection.y), selection.clone());
		for (int i = 0; i < selection.width; i++)
		{
			for (int j = 0; j < selection.height; j++)
			{
				// The anchor is created when empty, so a merged region always has a cell to draw.
				if (i == 0 && j == 0)
					getCell(selection.x + i, selection.y + j, true).invalidate();
				else
				{
					cells.remove(new Point2(selection.x + i, selection.y + j));
				}
			}
		}
		document.refreshView();
	}

	// Merges the selected cells unless the selection already holds merged regions,
	// in which case those regions are split again.
	public void unmergeSelection()
	{
		if (selectionMode != SELECT_CELLS)
			return;
		// Multi-cell ranges either merge or split, as described above; a single-cell selection
		// only removes a region anchored at that cell.
		if (selection.width > 1 || selection.height > 1)
		{
			boolean mergeAll = false;
			for (int i = 0; i < selection.width; i++)
			{
				for (int j = 0; j < selection.height; j++)
				{
					Point2 sel = new Point2(selection.x + i, selection.y + j);
					if (mergedRegions.containsKey(sel))
					{
						mergeAll = true;
						break;
					}
				}
			}
			// No region is anchored inside the range, so it is merged and the covered cells'
			// content is discarded.
			if (!mergeAll)
			{
				mergedRegions.put(new Point2(selection.x, selection.y), selection.clone());
				for (int i = 0; i < selection.width; i++)
				{
					for (int j = 0; j < selection.height; j++)
					{
						if (i == 0 && j == 0)
							getCell(selection.x + i, selection.y + j, true).invalidate();
						else
						{
							cells.remove(new Point2(selection.x + i, selection.y + j));
						}
					}
				}
			}
			else
			{
				// Splitting removes the regions anchored in the range; the formerly covered
				// positions stay empty.
				for (int i = 0; i < selection.width; i++)
				{
					for (int j = 0; j < selection.height; j++)
					{
						Point2 sel = new Point2(selection.x + i, selection.y + j);
						if (mergedRegions.containsKey(sel))
						{
							mergedRegions.remove(sel);
							if (cells.containsKey(sel))
							{
								Element2 cell = (Element2) cells.get(sel);
								cell.invalidate();
							}
						}
					}
				}
			}
		}
		else
		{
			if (mergedRegions.containsKey(new Point2(selection.x, selection.y)))
				mergedRegions.remove(new Point2(selection.x, selection.y));
		}
		document.refreshView();
	}

	/**
	 * Uses the highest column and row indices found across all stored cells, which can come from
	 * different cells, and returns the far edges of that position's bounds. An empty map gives the
	 * size of cell (0,0).
	 */
	public Dimension getPreferredSize()
	{
		Point2 size = new Point2();
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 c = (Point2) iter.next();
			if (c.x > size.x)
				size.x = c.x;
			if (c.y > size.y)
				size.y = c.y;
		}
		Rectangle rect = cellBounds(size.x, size.y);
		return new Dimension(rect.x + rect.width, rect.y + rect.height);
	}

	public void insertColumns()
	{
		// Without a column selection one column is inserted at column 0; in cell mode one column
		// is inserted before each selected column.
		if (selectionMode == SELECT_ALL || selectionMode == SELECT_ROWS)
		{
			columnRange.x = 0;
			columnRange.y = 0;
		}
		else if (selectionMode == SELECT_CELLS)
		{
			columnRange.x = selection.x;
			columnRange.y = selection.x + selection.width - 1;
		}
		// The array grows only when the insertion point lies inside it, since columns past its end
		// already use the default. Example: [80,90,100] with columns 1 to 2 gives
		// [80,96,96,90,100].
		if (q.length > columnRange.x)
		{
			int[] n = new int[q.length + columnRange.y - columnRange.x + 1];

			if (columnRange.x > 0)
				System.arraycopy(q, 0, n, 0, columnRange.x);

			for (int i = columnRange.x; i <= columnRange.y; i++)
				n[i] = defaultColumnWidth;

			System.arraycopy(q, columnRange.x, n, columnRange.y + 1, q.length - columnRange.x);
			q = n;
		}

		Iterator iter = cells.keySet().iterator();
		Map newCells = new HashMap();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			// Cells at or right of the insertion point move right by the inserted count, and their
			// col and row fields are updated with them.
			if (p.x >= columnRange.x)
			{
				Element2 cell = (Element2) cells.get(p);
				cell.col = p.x + columnRange.y - columnRange.x + 1;
				cell.row = p.y;
				newCells.put(new Point2(cell.col, p.y), cell);
			}
			else
				newCells.put(p, cells.get(p));
		}
		cells = newCells;

		Map newRegions = new HashMap();
		iter = mergedRegions.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			// Regions anchored at or after the insertion point move; a region anchored before it
			// keeps its width.
			if (p.x >= columnRange.x)
			{
				SelectionRange range = (SelectionRange) mergedRegions.get(p);
				range.x += columnRange.y - columnRange.x + 1;
				newRegions.put(new Point2(range.x, range.y), range);
			}
			else
				newRegions.put(p, mergedRegions.get(p));
		}
		mergedRegions = newRegions;
		document.refreshView();
	}

	public void insertRows()
	{
		if (selectionMode == SELECT_ALL || selectionMode == SELECT_COLUMNS)
		{
			rowRange.x = 0;
			rowRange.y = 0;
		}
		else if (selectionMode == SELECT_CELLS)
		{
			rowRange.x = selection.y;
			rowRange.y = selection.y + selection.height - 1;
		}
		// Here p is the row-height field; in the loop below a local p hides it.
		if (p.length > rowRange.x)
		{
			int[] n = new int[p.length + rowRange.y - rowRange.x + 1];

			if (rowRange.x > 0)
				System.arraycopy(p, 0, n, 0, rowRange.x);

			for (int i = rowRange.x; i <= rowRange.y; i++)
				n[i] = defaultRowHeight;

			System.arraycopy(p, rowRange.x, n, rowRange.y + 1, p.length - rowRange.x);
			p = n;
		}

		Iterator iter = cells.keySet().iterator();
		Map newCells = new HashMap();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			if (p.y >= rowRange.x)
			{
				Element2 cell = (Element2) cells.get(p);
				cell.col = p.x;
				cell.row = p.y + rowRange.y - rowRange.x + 1;
				newCells.put(new Point2(p.x, cell.row), cell);
			}
			else
				newCells.put(p, cells.get(p));
		}
		cells = newCells;

		Map newRegions = new HashMap();
		iter = mergedRegions.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			if (p.y >= rowRange.x)
			{
				SelectionRange range = (SelectionRange) mergedRegions.get(p);
				range.y += rowRange.y - rowRange.x + 1;
				newRegions.put(new Point2(range.x, range.y), range);
			}
			else
				newRegions.put(p, mergedRegions.get(p));
		}
		mergedRegions = newRegions;
		document.refreshView();
	}

	public XDoc getDocument()
	{
		return element.doc;
	}

	/**
	 * In SELECT_ALL, SELECT_ROWS and SELECT_COLUMNS modes the selection field is replaced by a
	 * cell range bounding the stored cells in the selected rows or columns, and that range is kept
	 * after the copy.
	 */
	public void copySelection()
	{
		if (selectionMode == SELECT_ALL)
		{
			Iterator iter = cells.keySet().iterator();
			SelectionRange range = new SelectionRange(0, 0, 1, 1);
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (p.x + 1 > range.width)
					range.width = p.x + 1;
				if (p.y + 1 > range.height)
					range.height = p.y + 1;
			}
			selection = range;
		}
		else if (selectionMode == SELECT_ROWS)
		{
			Iterator iter = cells.keySet().iterator();
			SelectionRange range = new SelectionRange(0, rowRange.x, 1, rowRange.y - rowRange.x + 1);
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (p.y < rowRange.x || p.y > rowRange.y)
					continue;
				if (p.x + 1 > range.width)
					range.width = p.x + 1;
			}
			selection = range;
		}
		else if (selectionMode == SELECT_COLUMNS)
		{
			Iterator iter = cells.keySet().iterator();
			SelectionRange range = new SelectionRange(columnRange.x, 0, columnRange.y
					- columnRange.x + 1, 1);
			while (iter.hasNext())
			{
				Point2 p = (Point2) iter.next();
				if (p.x < columnRange.x || p.x > columnRange.y)
					continue;
				if (p.y + 1 > range.height)
					range.height = p.y + 1;
			}
			selection = range;
		}
		QueryItem copy = new QueryItem(element.doc);
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext())
		{
			Point2 p = (Point2) iter.next();
			// Each stored cell in the range is deep-copied and moved so the range's top-left
			// becomes (0,0). Example: range at (2,1) puts a cell at (3,1) at column 1, row 0.
			if (selection.contains(p))
			{
				try
				{
					Element2 cell = (Element2) DocNode.copyTree(element.doc, (Element2) cells.get(p));
					TableCell2 newCell;
					if (cell instanceof TableCell2)
						newCell = (TableCell2) cell;
					else
					{
						newCell = new TableCell2(element.doc);
						newCell.setContent(cell);
					}
					newCell.col = p.x - selection.x;
					newCell.row = p.y - selection.y;
					if (mergedRegions.containsKey(p))
					{
						SelectionRange range = (SelectionRange) mergedRegions.get(p);
						newCell.colSpan = range.width;
						newCell.rowSpan = range.height;
					}
					else
						newCell.colSpan = newCell.rowSpan = 1;
					copy.children.add(newCell);
				}
				catch (HgException e)
				{
				}
			}
		}
		StringBuffer b = new StringBuffer();
		copy.width = 0;
		// Sizes are taken from the selected columns and rows of this grid, offset by the range
		// origin.
		for (int i = 0; i < selection.width; i++)
		{
			if (i > 0)
				b.append(",");
			copy.width += columnWidth(i + selection.x);
			b.append(columnWidth(i + selection.x));
		}
		copy.columnWidths = b.toString();

		b.setLength(0);
		copy.height = 0;
		for (int i = 0; i < selection.height; i++)
		{
			if (i > 0)
				b.append(",");
			copy.height += rowHeight(i + selection.y);
			b.append(rowHeight(i + selection.y));
		}
		copy.rowHeights = b.toString();
		copy.cache = null;

		// The copied table is wrapped in an element named __blank of the same size before it goes
		// to the clipboard.
		Element2 top = new Element2(copy.doc);
		top.name = "__blank";
		top.height = copy.height;
		top.width = copy.width;
		top.children.add(copy);
		DocTransferable.copyToClipboard(top);
	}

	/**
	 * Records the region and clears the covered positions; regions it overlaps are not removed and
	 * the anchor cell is not created.
	 */
	public void setMergedRegion(int x, int y, int width, int height)
	{
		SelectionRange region = new SelectionRange(x, y, width, height);
		mergedRegions.put(new Point2(x, y), new SelectionRange(x, y, width, height));
		for (int i = 0; i < region.width; i++)
		{
			for (int j = 0; j < region.height; j++)
			{
				if (i != 0 || j != 0)
					cells.remove(new Point2(region.x + i, region.y + j));
			}
		}
		document.refreshView();
	}

	public SelectionRange getSelection()
	{
		return selection;
	}

	/**
	 * Spans from the top-left cell's corner to the far edge of the bottom-right cell; when that
	 * cell is a region anchor its full span counts.
	 */
	public Rectangle getSelectionBounds()
	{
		Rectangle r1 = cellBounds(selection.x, selection.y);
		Rectangle r2 = cellBounds(selection.x + selection.width - 1, selection.y + selection.height
				- 1);
		return new Rectangle(r1.x, r1.y, r2.x + r2.width - r1.x, r2.y + r2.height - r1.y);
	}

	/**
	 * The point is snapped to a merged region's anchor first, so a point inside a region gives the
	 * whole region's rectangle.
	 */
	public Rectangle getCellBounds(Point point)
	{
		Point2 c = cellAt(point);
		return cellBounds(c.x, c.y);
	}

	public TableEditor2 getLayout()
	{
		return layout;
	}
}
