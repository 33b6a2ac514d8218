/*
 * Repeats its child content once per row of a row set and gathers the copies into one container.
 * Setting attributes records where the rows come from and drops any cached rows; evaluate reloads
 * them, and for each row pushes this block onto the run document's loop stack, sets index, renders
 * a new item, positions it and pops it again. While a row is current, resolveValue and getProperty
 * answer field, i and n lookups from index and the held rows. After the loop the rows are dropped
 * and lookups fall back to the first row. A from hs() source is copied into the result document
 * instead of being laid out.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.XmlUtil;
import com.hg.sql.SqlSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class RowSetDocument extends LoopBlock {
	/**
	 * Rows held while evaluate runs; reset to null afterwards and whenever the source attributes
	 * change.
	 */
	public RowSet rowSet;
	public String rowSetName;
	public String connName;
	public String sqlText;
	/**
	 * First row as a map, loaded by resolveValue when no rows are held and reused for later
	 * lookups.
	 */
	private Map firstRowMap;

	public RowSetDocument(XDoc doc) {
		super(doc);
	}

	public RowSetDocument(XDoc doc, HashMap attMap) {
		super(doc, attMap);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "list";
		sqlText = "";
	}

	/**
	 * Queries through the document only when forced or when nothing is cached, and passes
	 * forceLoad on to the document.
	 */
	public RowSet loadRowSet(SqlSession qp, boolean forceLoad) throws HgException {
		if (forceLoad || rowSet == null) {
			rowSet = doc.getRowSet(qp, rowSetName, connName, sqlText, forceLoad);
		}
		return rowSet;
	}

	/**
	 * Always forces a reload, so every evaluate and every first-row load queries again.
	 */
	public RowSet getRowSet(SqlSession qp) throws HgException {
		return loadRowSet(qp, true);
	}

	private static boolean isHeadSqlSource(RowSetDocument rsd) {
		// Matches the source text from hs() ignoring case; a null source is not a match.
		return rsd.sqlText != null && rsd.sqlText.equalsIgnoreCase("from hs()");
	}

	public DocNode evaluate(SqlSession qp) throws HgException {
		// Without headParas in the session, the block is not laid out: it is copied into the
		// result document, the document is flagged with runHead, and the copy is returned in place
		// of rows.
		if (isHeadSqlSource(this) && !qp.attributes.containsKey("headParas")) {
			RowSetDocument tempRsd = (RowSetDocument) copyTree(DocEngine.getResultDoc(qp), this);
			doc.runHead = true;
			return tempRsd;
		}
		// Reset before attributes are evaluated, so getProperty("i") gives 1 while they are
		// evaluated.
		index = 0;
		Element2 children_nodes = new Element2(DocEngine.getResultDoc(qp), getAttMap());
		evaluateAttributes(qp, children_nodes);
		if (direction == OTHER) {
			children_nodes.x = 0;
			children_nodes.y = 0;
		}
		int yPos = 0;
		RowSet rs = getRowSet(qp);
		// a single "$XPATH" column means each row is an xpath into the document
		boolean xpathMode = false;
		if (rs.fieldSize() == 1 && rs.fieldAt(0).name.equals("$XPATH")) {
			xpathMode = true;
		}
		int iterIndex = 0;
		// Field and relative xpath lookups use the loop and xpath stacks of the document being run,
		// which differs from doc when a copy in the result document is laid out again (hs()).
		XDoc runDoc = DocEngine.getCurrentDoc(qp) != null ? DocEngine.getCurrentDoc(qp) : doc;
		// index is the field that resolveValue and getProperty read, so the children rendered for
		// a row see that row.
		for (index = 0; index < rs.size(); index++) {
			if (xpathMode) {
				runDoc.xpathStack.add(rs.getCellValue(index, 0));
			}
			// Each push is popped after the item is built, so the stacks are back at their earlier
			// depth when the row is done.
			runDoc.loopStack.add(this);
			if (isHeadSqlSource(this)) {
				// This branch needs "headParaRows" and "headParaInxs" to already be ArrayLists in
				// qp.attributes. A missing or other-typed value throws here.
				ArrayList headParaRows = (ArrayList) qp.attributes.get("headParaRows");
				headParaRows.add(rs.get(index));
				ArrayList headParaInxs = (ArrayList) qp.attributes.get("headParaInxs");
				headParaInxs.add(Integer.valueOf(index));
			}
			Element2 itemLayout = new Element2(DocEngine.getResultDoc(qp), getAttMap());
			// Items are named after the block with a one-based row number, so a block named grid
			// gets grid_1, grid_2 and so on.
			itemLayout.name = new StringBuffer().append(name).append("_").append(
					index + 1).toString();
			evaluateAttributes(qp, itemLayout);
			renderChildrenInto(qp, itemLayout);
			itemLayout.autoSize();
			// direction 0 stacks items downward and 1 stacks them rightward. Any other mode leaves
			// every item at 0,0. For example, heights 20 and 30 in mode 0 give tops 0 and 20, and
			// yPos ends at 50.
			if (direction == VERTICAL) {
				itemLayout.y = yPos;
				itemLayout.x = 0;
				yPos = yPos + itemLayout.height;
			} else if (direction == HORIZONTAL) {
				itemLayout.x = yPos;
				itemLayout.y = 0;
				yPos = yPos + itemLayout.width;
			} else {
				itemLayout.x = 0;
				itemLayout.y = 0;
			}
			children_nodes.children.add(itemLayout);
			runDoc.loopStack.remove(runDoc.loopStack.size() - 1);
			if (isHeadSqlSource(this)) {
				ArrayList headParaRows = (ArrayList) qp.attributes.get("headParaRows");
				headParaRows.remove(headParaRows.size() - 1);
				ArrayList headParaInxs = (ArrayList) qp.attributes.get("headParaInxs");
				headParaInxs.remove(headParaInxs.size() - 1);
			}
			if (xpathMode) {
				runDoc.xpathStack.remove(runDoc.xpathStack.size() - 1);
			}
			// Receives the zero-based number of the row just written.
			DocEngine.checkLoopLimit(iterIndex++);
		}
		// Dropping the rows makes later resolveValue calls take the first-row path, which reads
		// the data again. It also makes getProperty("n") return 0.
		rowSet = null;
		children_nodes.autoSize();
		// Auto sizes take the container's measured size. Otherwise the stacking axis uses the
		// summed item sizes and the other axis uses the block's own size; vertical items of
		// heights 20 and 30 at fixed size give totalHeight 50 and totalWidth equal to width.
		if (sizeMode == "autoheight" || sizeMode == "autosize") {
			totalHeight = children_nodes.height;
		} else {
			if (direction == VERTICAL) {
				totalHeight = yPos;
			} else {
				totalHeight = height;
			}
		}
		if (sizeMode == "autowidth" || sizeMode == "autosize") {
			totalWidth = children_nodes.width;
		} else {
			if (direction == HORIZONTAL) {
				totalWidth = yPos;
			} else {
				totalWidth = width;
			}
		}
		return children_nodes;
	}

	public void setAttMap(HashMap attrs) {
		super.setAttMap(attrs);
		// The source fields change only when at least one source key is present. Each keeps its
		// current value as the default, and the cached rows are dropped so the next load queries
		// the new source.
		if (attrs.containsKey("rowset") | attrs.containsKey("conn")
				| attrs.containsKey("sql")) {
			rowSetName = AttrUtil.getString(attrs, "rowset", rowSetName);
			connName = AttrUtil.getString(attrs, "conn", connName);
			sqlText = AttrUtil.getString(attrs, "sql", sqlText);
			rowSet = null;
		}
	}

	public HashMap getAttMap() {
		HashMap attrs = super.getAttMap();
		attrs.put("rowset", this.rowSetName);
		attrs.put("conn", this.connName);
		attrs.put("sql", this.sqlText);
		// Template attributes are added last and replace any of the keys above that they also
		// hold.
		attrs.putAll(templateAttrs);
		return attrs;
	}

	/**
	 * Returns a value of the current row, or "" when nothing matches or any exception is raised.
	 */
	public Object resolveValue(SqlSession qp, String fn) {
		try {
			if (rowSet != null) {
				// In xpath mode the current row's path is evaluated and only the first matching
				// node is read. An empty name gives that node's full text; @name finds an
				// attribute and any other name a child element, both ignoring case; failing that,
				// i and n give position and row count, and anything else gives "".
				if (rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH")) {
					String xpath = (String) rowSet.get(index).get(0);
					List resultNodes = doc.xnodes(xpath);
					if (resultNodes.size() > 0) {
						Node valNode = (Node) resultNodes.get(0);
						if (valNode instanceof Element) {
							if (fn.length() > 0) {
								Element valElem = (Element) valNode;
								if (fn.startsWith("@")) {
									fn = fn.substring(1);
									for (Iterator atti = valElem.attributeIterator(); atti.hasNext();) {
										Attribute att = (Attribute) atti.next();
										if (att.getName().equalsIgnoreCase(fn)) {
											return att.getValue();
										}
									}
								} else {
									for (Iterator eli = valElem.elementIterator(); eli.hasNext();) {
										Element valSubElem = (Element) eli.next();
										if (valSubElem.getName().equalsIgnoreCase(fn)) {
											return XmlUtil.getFullText(valSubElem);
										}
									}
								}
								if (fn.equalsIgnoreCase("i")) { // element index
									return new Long(index + 1);
								}
								if (fn.equalsIgnoreCase("n")) {
									return new Long(rowSet.size());
								}
								return "";
							} else {
								return XmlUtil.getFullText(valNode);
							}
						} else {
							return XmlUtil.getFullText(valNode);
						}
					}
					return "";
				}
				if (rowSet.fieldIndex("I") < 0 && fn.equalsIgnoreCase("i")) { // element index
					return new Long(index + 1);
				}
				if (rowSet.fieldIndex("N") < 0 && fn.equalsIgnoreCase("n")) {
					return new Long(rowSet.size());
				}
				return getRowValue(rowSet.get(index), fn);
			} else {
				// Without held rows, the first row is loaded once and looked up by exact key; an
				// empty row set, or no session with nothing cached, gives "".
				if (firstRowMap == null && qp != null) {
					RowSet rs = getRowSet(qp);
					if (rs.size() > 0) {
						firstRowMap = rs.get(0).toMap();
					}
				}
				if (firstRowMap != null) {
					return firstRowMap.get(fn);
				}
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	protected Object getProperty(String name) {
		if (name.equals("n")) {
			if (rowSet != null) {
				return new Long(rowSet.size());
			} else {
				return new Long(0);
			}
		}
		// i is one-based from index and needs no rows to be held.
		if (name.equals("i")) {
			return new Long(index + 1);
		}
		return super.getProperty(name);
	}

	public Object clone() {
		// The copy is built from the attribute map alone, so it starts with no cached first row.
		return new RowSetDocument(doc, getAttMap());
	}
}
