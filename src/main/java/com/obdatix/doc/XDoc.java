package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.hg.sql.SqlValue;
import com.talvezo.util.DbConnection;
import com.talvezo.util.HgException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * The document: body paragraphs and floating shapes, the background and foreground boxes, meta
 * data, paper, parameters, XML data, named queries and connections, and the state used while a
 * template is evaluated or printed. Its XML form is read and written by XmlWriter.
 */
public class XDoc {
	/** Body content: Paragraph2 nodes. */
	public ArrayList paraList = new ArrayList();
	/** Floating shapes (Control nodes). */
	public ArrayList shapeList = new ArrayList();
	public Element2 backRect;
	public Element2 frontRect;
	public HashMap metaMap = new LinkedHashMap();
	/** Parameter definitions (NamedValue). */
	public ArrayList params = new ArrayList();
	/** Parameter values given for one run; keys are matched ignoring case. */
	public HashMap paramVals = new HashMap();
	public Document xdata;
	public String xdataUrl = "";
	public String url = "";
	/** Named queries: name to CachedQuery. */
	public HashMap rowSetMap = new LinkedHashMap();
	/** Named connections: name to DbConnection. */
	public HashMap connMap = new LinkedHashMap();
	public PrintState print;
	public double scale = 1.0;
	/** Outline entries (Heading) of the laid-out document. */
	public ArrayList heads = new ArrayList();
	public int pageCount;
	public boolean runInput;
	public boolean runHead;
	/** Loop blocks being evaluated, innermost last. */
	public ArrayList loopStack = new ArrayList();
	/** XPaths of the XML data rows being evaluated, innermost last. */
	public ArrayList xpathStack = new ArrayList();
	/** "h" (default) or "v" text flow. */
	public String layoutFlow = "h";
	public String sizeType = "normal";
	public int column = 1;
	public int excursion;
	/** The styles, edited on the designer's style page. */
	public final StyleDocument root = new StyleDocument(this);
	private PageSetup paper;
	private HashMap openConns = new HashMap();
	int viewPageNo = 1;
	int viewPageCount = 1;
	String viewHeading = "";

	public XDoc() {
		paper = new PageSetup(this);
		backRect = new EmptyBlock(this);
		frontRect = new EmptyBlock(this);
	}

	public PageSetup getPaper() {
		return paper;
	}

	/** Copies the sizes and margins; the paper keeps belonging to this document. */
	public void setPaper(PageSetup ps) {
		paper.copyFrom(ps);
	}

	public String getMeta(String key) {
		return getMeta(key, "");
	}

	public String getMeta(String key, String dflt) {
		Object v = metaMap.get(key);
		return v != null ? v.toString() : dflt;
	}

	public String getView() {
		return getMeta("view");
	}

	public void setView(String view) {
		metaMap.put("view", view);
	}

	/** The file name of url without its extension, else the title meta. */
	public String getName() {
		if (url != null && url.length() > 0) {
			String n = url.replace('\\', '/');
			n = n.substring(n.lastIndexOf('/') + 1);
			int dot = n.lastIndexOf('.');
			return dot > 0 ? n.substring(0, dot) : n;
		}
		return getMeta("title");
	}

	public int getViewPageNo() {
		return viewPageNo;
	}

	public int getViewPageCount() {
		return viewPageCount;
	}

	public String getViewHeading() {
		return viewHeading;
	}

	public int intScale(int v) {
		return (int) Math.round(v * scale);
	}

	public int unintScale(int v) {
		return (int) Math.round(v / scale);
	}

	public BufferedImage getThumb() {
		return getThumb(false);
	}

	/**
	 * The first page scaled to at most 200 pixels on its longer side; large gives at most 600.
	 */
	public BufferedImage getThumb(boolean large) {
		int max = large ? 600 : 200;
		double s = Math.min(1.0, (double) max / Math.max(paper.width, paper.height));
		BufferedImage img = new BufferedImage(Math.max(1, (int) (paper.width * s)),
				Math.max(1, (int) (paper.height * s)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.scale(s, s);
		try {
			new PrintState(this).print(g, null, 0);
		} catch (Exception e) {
			// an empty page is still a thumbnail
		}
		g.dispose();
		return img;
	}

	/** The first node named name in the body, the shapes and the two fixed boxes. */
	public DocNode getElement(String name) {
		ArrayList all = new ArrayList();
		all.addAll(paraList);
		all.addAll(shapeList);
		all.add(backRect);
		all.add(frontRect);
		for (int i = 0; i < all.size(); i++) {
			DocNode n = ((DocNode) all.get(i)).findByName(name);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	public void setParamVals(Map vals) {
		paramVals = new HashMap();
		if (vals != null) {
			paramVals.putAll(vals);
		}
	}

	public void setParam(String name, String value) {
		Object key = findKey(paramVals, name);
		paramVals.put(key != null ? key : name, value);
	}

	/**
	 * The run value of parameter name, else the value of its definition, else dflt.
	 */
	public String getParam(String name, String dflt, SqlSession qp) {
		Object key = findKey(paramVals, name);
		if (key != null && paramVals.get(key) != null) {
			return paramVals.get(key).toString();
		}
		for (int i = 0; i < params.size(); i++) {
			NamedValue p = (NamedValue) params.get(i);
			if (p.name.equalsIgnoreCase(name)) {
				return p.value;
			}
		}
		return dflt;
	}

	/** Nothing names the language of a run (a table of LanguageLibrary), so text is returned as it is. */
	public String translate(SqlSession qp, String text) {
		return text;
	}

	/**
	 * Attribute att of the node named obj; "text" of a box or text run is its text. dflt when
	 * the node or attribute is missing.
	 */
	public String getObjAtt(String obj, String att, String dflt) {
		DocNode node = getElement(obj);
		if (node == null) {
			return dflt;
		}
		HashMap atts = node.getAttMap();
		Object key = findKey(atts, att);
		if (key != null && atts.get(key) != null) {
			return atts.get(key).toString();
		}
		if (att.equalsIgnoreCase("text")) {
			if (node instanceof TextElement) {
				return ((TextElement) node).text;
			}
			if (node instanceof Element2) {
				return ((Element2) node).getText();
			}
		}
		return dflt;
	}

	/**
	 * The value fld of the loop or node named obj (the innermost running loop first); sub is
	 * used when fld is empty.
	 */
	public Object getObjVal(SqlSession qp, String obj, String fld, String sub) {
		DocNode node = null;
		for (int i = loopStack.size() - 1; i >= 0 && node == null; i--) {
			DocNode n = (DocNode) loopStack.get(i);
			if (n.name.equalsIgnoreCase(obj)) {
				node = n;
			}
		}
		if (node == null) {
			node = getElement(obj);
		}
		if (node == null) {
			return "";
		}
		return node.resolveValue(qp, fld.length() > 0 ? fld : sub);
	}

	public void readXData(SqlSession qp) throws HgException {
		if (xdataUrl != null && xdataUrl.length() > 0) {
			xdata = DocEngine.loadDocument(qp, DocEngine.renderText(qp, xdataUrl));
		}
	}

	/** A path starting with "." is taken relative to the innermost data row. */
	private String resolveXPath(String xpath) {
		if (xpath.startsWith(".") && xpathStack.size() > 0) {
			return xpathStack.get(xpathStack.size() - 1) + xpath.substring(1);
		}
		return xpath;
	}

	public List xnodes(String xpath) {
		if (xdata == null || xpath == null || xpath.length() == 0) {
			return Collections.EMPTY_LIST;
		}
		return xdata.selectNodes(resolveXPath(xpath));
	}

	/** The text (or with xml the markup) of the first node at xpath, else dflt. */
	public String getXVal(String xpath, String dflt, boolean xml) {
		List nodes = xnodes(xpath);
		if (nodes.isEmpty()) {
			return dflt;
		}
		Object n = nodes.get(0);
		if (n instanceof Node) {
			return xml ? ((Node) n).asXML() : ((Node) n).getStringValue();
		}
		return String.valueOf(n);
	}

	public String getXName(String xpath) {
		List nodes = xnodes(xpath);
		if (nodes.isEmpty() || !(nodes.get(0) instanceof Node)) {
			return "";
		}
		return ((Node) nodes.get(0)).getName();
	}

	/**
	 * The nodes at xpath as rows of one column "$XPATH" holding each node's unique path; a list
	 * loop over them reads the node's attributes and child elements as fields.
	 */
	public RowSet getXSet(String xpath) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new com.hg.data.Field("$XPATH"));
		RowSet rs = new RowSet(fields);
		List nodes = xnodes(xpath);
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i) instanceof Node) {
				rs.add().set(0, ((Node) nodes.get(i)).getUniquePath());
			}
		}
		return rs;
	}

	/**
	 * Rows of the named query, else of the list element so named: its rows being run inside its
	 * own loop, read again outside it.
	 */
	public RowSet getRowSet(SqlSession qp, String name, boolean force) throws HgException {
		CachedQuery cq = (CachedQuery) rowSetMap.get(findKey(rowSetMap, name));
		if (cq == null && getElement(name) instanceof RowSetDocument) {
			return ((RowSetDocument) getElement(name)).loadRowSet(qp, force || !loopStack.contains(getElement(name)));
		}
		if (cq == null) {
			throw new HgException("no data set " + name);
		}
		return cq.fetchRows(qp, force);
	}

	/** Rows of the named query if name is set, else of sql run on connection conn. */
	public RowSet getRowSet(SqlSession qp, String name, String conn, String sql, boolean force)
			throws HgException {
		if (name != null && name.length() > 0) {
			return getRowSet(qp, name, force);
		}
		return getRowSet(qp, conn, sql);
	}

	/** An expression {%expr%} in a query's SQL, alone or as a whole string literal '{%expr%}'. */
	private static final Pattern SQL_EXPR = Pattern.compile("'\\{%((?:(?!%\\}).)*)%\\}'|\\{%((?:(?!%\\}).)*)%\\}", Pattern.DOTALL);

	/**
	 * Runs sql on the named connection, or on the evaluation session when conn is empty or not
	 * defined in this document. Each {%expr%} of sql (or '{%expr%}') gives the connection the
	 * value of expr as a parameter (?), and the evaluation session, which reads expressions
	 * itself, the expression (expr).
	 */
	public RowSet getRowSet(SqlSession qp, String conn, String sql) throws HgException {
		DbSession s = conn != null && conn.length() > 0 ? getConn(qp, conn) : null;
		ArrayList values = new ArrayList();
		StringBuffer sb = new StringBuffer();
		Matcher m = SQL_EXPR.matcher(sql);
		while (m.find()) {
			String expr = m.group(1) != null ? m.group(1) : m.group(2);
			if (s != null) {
				SqlValue v = new SqlValue(null, expr);
				v.eval(qp);
				values.add(v.value);
			}
			m.appendReplacement(sb, s != null ? "?" : Matcher.quoteReplacement("(" + expr + ")"));
		}
		m.appendTail(sb);
		if (s != null) {
			return values.isEmpty() ? s.query(sql) : s.query(sb.toString(), values.toArray());
		}
		return qp.query(sb.toString());
	}

	/**
	 * An open session on the named connection of connMap, kept until closeConn; null when no
	 * such connection is defined.
	 */
	public DbSession getConn(SqlSession qp, String name) throws HgException {
		Object key = findKey(connMap, name);
		if (key == null) {
			return null;
		}
		DbSession s = (DbSession) openConns.get(key);
		if (s == null) {
			DbConnection c = (DbConnection) connMap.get(key);
			try {
				if (c.driver != null && c.driver.length() > 0) {
					Class.forName(c.driver);
				}
				s = new DbSession(DriverManager.getConnection(c.url, c.user, c.password));
			} catch (Exception e) {
				throw new HgException(e);
			}
			openConns.put(key, s);
		}
		return s;
	}

	public void closeConn() {
		for (Iterator it = openConns.values().iterator(); it.hasNext();) {
			((DbSession) it.next()).close();
		}
		openConns.clear();
	}

	/** The key of map equal to name ignoring case, or null. */
	private static Object findKey(Map map, String name) {
		if (name == null) {
			return null;
		}
		if (map.containsKey(name)) {
			return name;
		}
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k != null && k.toString().equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}
}
