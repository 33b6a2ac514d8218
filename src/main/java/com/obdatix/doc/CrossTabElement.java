package com.obdatix.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A cross table, tag "crosstable": the rows of its query tabulated with the distinct values of
 * leftGroupItems down the side, those of topGroupItems across the top (both in order of first
 * occurrence) and in each cell the sum of statItems over the rows with that pair (func "count"
 * counts them instead). The grid fills the element's size; a pair without rows leaves its cell empty.
 */
public class CrossTabElement extends RowSetDocument {
	public String leftGroupItems;
	public String topGroupItems;
	public String statItems;
	/** "sum" or "count". */
	public String func;
	public CrossTabElement(XDoc doc) {
		super(doc);
	}

	public CrossTabElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "crosstable";
		leftGroupItems = "";
		topGroupItems = "";
		statItems = "";
		func = "sum";
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		leftGroupItems = AttrUtil.getString(map, "leftGroupItems", leftGroupItems);
		topGroupItems = AttrUtil.getString(map, "topGroupItems", topGroupItems);
		statItems = AttrUtil.getString(map, "statItems", statItems);
		func = AttrUtil.getString(map, "func", func);
		extraAttributes.remove("leftGroupItems");
		extraAttributes.remove("topGroupItems");
		extraAttributes.remove("statItems");
		extraAttributes.remove("func");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("leftGroupItems", leftGroupItems);
		map.put("topGroupItems", topGroupItems);
		map.put("statItems", statItems);
		map.put("func", func);
		map.putAll(templateAttrs);
		return map;
	}

	/** A box holding a box of cells: a header row of column values, then one row per row value. */
	public DocNode evaluate(SqlSession qp) throws HgException {
		XDoc res = DocEngine.getResultDoc(qp);
		Element2 ret = new Element2(res, getAttMap());
		evaluateAttributes(qp, ret);
		RowSet rs = getRowSet(qp);
		rowSet = null;
		ArrayList rowKeys = new ArrayList();
		ArrayList colKeys = new ArrayList();
		HashMap cells = new HashMap();
		for (int r = 0; r < rs.size(); r++) {
			Row row = rs.get(r);
			String rk = NumberParser.toText(row.get(leftGroupItems));
			String ck = NumberParser.toText(row.get(topGroupItems));
			if (!rowKeys.contains(rk)) {
				rowKeys.add(rk);
			}
			if (!colKeys.contains(ck)) {
				colKeys.add(ck);
			}
			String key = rk + '\u0000' + ck;
			BigDecimal v = (BigDecimal) cells.get(key);
			BigDecimal add = func.equalsIgnoreCase("count") ? BigDecimal.ONE
					: new BigDecimal(NumberParser.parseDouble(row.get(statItems)));
			cells.put(key, v == null ? add : v.add(add));
		}
		// The cells go into one box, the block's only item, so a block inside a paragraph keeps
		// its grid when its items are placed in the line.
		Element2 grid = new Element2(res, getAttMap());
		evaluateAttributes(qp, grid);
		grid.name = name + "_1";
		grid.x = 0;
		grid.y = 0;
		ret.children.add(grid);
		int cw = Math.max(1, ret.width / (colKeys.size() + 1));
		int ch = Math.max(1, ret.height / (rowKeys.size() + 1));
		for (int r = 0; r <= rowKeys.size(); r++) {
			for (int c = 0; c <= colKeys.size(); c++) {
				String text = "";
				if (r == 0 && c > 0) {
					text = (String) colKeys.get(c - 1);
				} else if (r > 0 && c == 0) {
					text = (String) rowKeys.get(r - 1);
				} else if (r > 0) {
					BigDecimal v = (BigDecimal) cells.get(rowKeys.get(r - 1) + "\u0000" + colKeys.get(c - 1));
					text = v == null ? "" : NumberParser.toText(new Double(v.doubleValue()));
				}
				Element2 cell = new Element2(res);
				cell.name = name + "_" + r + "_" + c;
				cell.x = c * cw;
				cell.y = r * ch;
				cell.width = cw;
				cell.height = ch;
				Element2.setText(cell, text);
				grid.children.add(cell);
			}
		}
		totalWidth = ret.width;
		totalHeight = ret.height;
		return ret;
	}

	protected DocNode createCopy(XDoc doc) {
		return new CrossTabElement(doc, getAttMap());
	}

	public Object clone() {
		return new CrossTabElement(doc, getAttMap());
	}
}
