package com.obdatix.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A group table, tag "group": a list block over a query whose content is repeated once per group
 * of rows sharing the values of the groupItems fields (comma separated), in the order the groups
 * first occur. Inside a group its fields read the group's first row, "i" the group number, "n"
 * the group's row count and "rows" the group's rows.
 */
public class DocSource extends RowSetDocument {
	/** Field names the rows are grouped by, comma separated; attribute groupItems. */
	public String groupItems;
	/** The rows of the group being laid out, null outside evaluation. */
	private RowSet groupRows;
	public DocSource(XDoc doc) {
		super(doc);
	}

	public DocSource(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "group";
		groupItems = "";
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		groupItems = AttrUtil.getString(map, "groupItems", groupItems);
		extraAttributes.remove("groupItems");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("groupItems", groupItems);
		map.putAll(templateAttrs);
		return map;
	}

	/** The rows split into groups by the groupItems fields, in order of first occurrence. */
	private ArrayList groups(RowSet rs) throws HgException {
		String[] keys = groupItems.trim().length() > 0 ? groupItems.split(",") : new String[0];
		LinkedHashMap map = new LinkedHashMap();
		for (int r = 0; r < rs.size(); r++) {
			Row row = rs.get(r);
			StringBuffer key = new StringBuffer();
			for (int k = 0; k < keys.length; k++) {
				key.append(row.get(keys[k].trim())).append('\u0000');
			}
			RowSet g = (RowSet) map.get(key.toString());
			if (g == null) {
				g = new RowSet(rs.cloneFields());
				map.put(key.toString(), g);
			}
			g.add(row);
		}
		return new ArrayList(map.values());
	}

	/** One box per group, stacked as direction says; the boxes are named name_1, name_2, ... */
	public DocNode evaluate(SqlSession qp) throws HgException {
		Element2 ret = new Element2(DocEngine.getResultDoc(qp), getAttMap());
		evaluateAttributes(qp, ret);
		ArrayList groups = groups(getRowSet(qp));
		rowSet = null;
		int offset = 0;
		XDoc runDoc = DocEngine.getCurrentDoc(qp) != null ? DocEngine.getCurrentDoc(qp) : doc;
		try {
			for (index = 0; index < groups.size(); index++) {
				groupRows = (RowSet) groups.get(index);
				runDoc.loopStack.add(this);
				Element2 box = new Element2(DocEngine.getResultDoc(qp), getAttMap());
				box.name = name + "_" + (index + 1);
				evaluateAttributes(qp, box);
				renderChildrenInto(qp, box);
				runDoc.loopStack.remove(runDoc.loopStack.size() - 1);
				box.autoSize();
				if (direction == VERTICAL) {
					box.x = 0;
					box.y = offset;
					offset += box.height;
				} else if (direction == HORIZONTAL) {
					box.x = offset;
					box.y = 0;
					offset += box.width;
				}
				ret.children.add(box);
				DocEngine.checkLoopLimit(index);
			}
		} finally {
			groupRows = null;
		}
		ret.autoSize();
		totalHeight = direction == VERTICAL ? offset : ret.height;
		totalWidth = direction == HORIZONTAL ? offset : ret.width;
		return ret;
	}

	public Object resolveValue(SqlSession qp, String fn) {
		if (groupRows == null) {
			return super.resolveValue(qp, fn);
		}
		if (groupRows.fieldIndex(fn) < 0) {
			if (fn.equalsIgnoreCase("i")) {
				return new Long(index + 1);
			} else if (fn.equalsIgnoreCase("n")) {
				return new Long(groupRows.size());
			} else if (fn.equalsIgnoreCase("rows")) {
				return groupRows;
			}
		}
		try {
			return getRowValue(groupRows.get(0), fn);
		} catch (HgException e) {
			return "";
		}
	}

	protected DocNode createCopy(XDoc doc) {
		return new DocSource(doc, getAttMap());
	}

	public Object clone() {
		return new DocSource(doc, getAttMap());
	}
}
