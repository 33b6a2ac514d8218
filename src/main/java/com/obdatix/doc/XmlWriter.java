package com.obdatix.doc;

import com.talvezo.util.DbConnection;
import com.talvezo.util.HgException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes the XML form of a document.
 * <pre>
 * &lt;xdoc layoutFlow sizeType column excursion&gt;
 *   &lt;meta&gt;&lt;title&gt;...&lt;/title&gt;...&lt;/meta&gt;
 *   &lt;paper width height margin .../&gt;
 *   &lt;params&gt;&lt;param name label type value note/&gt;...&lt;/params&gt;
 *   &lt;xdata url/&gt;
 *   &lt;conns&gt;&lt;conn name driver url user password/&gt;&lt;/conns&gt;
 *   &lt;rowsets&gt;&lt;rowset name conn sql/&gt;&lt;/rowsets&gt;
 *   &lt;back .../&gt; &lt;front .../&gt;   (the two fixed boxes)
 *   &lt;body&gt; paragraphs and floating shapes &lt;/body&gt;
 * &lt;/xdoc&gt;
 * </pre>
 * Each node is one element: the tag is DocNode.bodyText, the attributes are getAttMap() (values
 * equal to the class's defaults are left out, the name when it is empty), the text of a run is the
 * element's text and child nodes are child elements; a sub-document (cdoc) holding its document inline
 * has it as a child &lt;xdoc&gt; element.
 */
public class XmlWriter {
	/**
	 * Used both as the root tag and as the child tag that marks a cdoc's inline document.
	 */
	public static final String ROOT = "xdoc";

	/** Tag to node class (simple name in this package). */
	private static final String[][] TAGS = { { "rect", "Element2" }, { "para", "Paragraph2" },
			{ "text", "TextElement" }, { "img", "ImageElement" }, { "ellipse", "EllipseElement" },
			{ "line", "LineElement" }, { "if", "ConditionElement" }, { "for", "CountLoopElement" },
			{ "loop", "LoopBlock" }, { "list", "RowSetDocument" }, { "pageset", "GroupData" },
			{ "field", "ValueProperties" }, { "while", "WhileLoopBlock" }, { "switch", "SwitchNode" },
			{ "chart", "ChartElement" }, { "curve", "CurveElement" }, { "barcode", "EleBarcode" },
			{ "cdoc", "EmbedDocShape" }, { "ml", "EmbeddedTextShape" }, { "xele", "ExtEleElement" },
			{ "gshape", "GShapeRef" }, { "input", "LabelElement" }, { "path", "PathElement2" },
			{ "polygon", "PolygonModel" }, { "table", "QueryItem" }, { "cell", "TableCell2" },
			{ "gtext", "ForData" }, { "dic", "DicData" }, { "group", "DocSource" },
			{ "crosstable", "CrossTabElement" } };

	/**
	 * Maps a node class to the attribute map of a freshly built instance; defaultsOf fills it on
	 * first use.
	 */
	private static final HashMap defaultMaps = new HashMap();

	public static XDoc parse(String xml) throws HgException {
		return parse(new StringReader(xml));
	}

	/**
	 * Parser failures are rethrown wrapped in HgException, so callers handle a single exception
	 * type.
	 */
	public static XDoc parse(Reader reader) throws HgException {
		try {
			return parse(reader(true).read(reader));
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	public static XDoc parse(InputStream in) throws HgException {
		try {
			return parse(reader(true).read(in));
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	private static SAXReader reader(boolean noEntities) {
		SAXReader r = new SAXReader();
		try {
			// With true, a parser that knows this feature rejects any input carrying a DOCTYPE. A
			// parser without the feature throws, and the reader is then used unchanged.
			r.setFeature("http://apache.org/xml/features/disallow-doctype-decl", noEntities);
		} catch (Exception e) {
			// the parser has no such feature
		}
		return r;
	}

	/**
	 * Root children are dispatched by tag name and unknown tags are ignored. meta, params and body
	 * append to the document on each occurrence, while a repeated back, front or xdata replaces
	 * the earlier value.
	 */
	public static XDoc parse(Document document) {
		XDoc doc = new XDoc();
		Element root = document.getRootElement();
		doc.layoutFlow = attr(root, "layoutFlow", doc.layoutFlow);
		doc.sizeType = attr(root, "sizeType", doc.sizeType);
		doc.column = intAttr(root, "column", doc.column);
		doc.excursion = intAttr(root, "excursion", doc.excursion);
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String n = e.getName();
			if (n.equals("meta")) {
				for (Iterator mi = e.elementIterator(); mi.hasNext();) {
					Element m = (Element) mi.next();
					doc.metaMap.put(m.getName(), m.getText());
				}
			} else if (n.equals("paper")) {
				PageSetup p = doc.getPaper();
				p.width = intAttr(e, "width", p.width);
				p.height = intAttr(e, "height", p.height);
				p.margin = intAttr(e, "margin", p.margin);
				// -1 is passed when the attribute is absent or not an integer.
				p.setTopMargin(intAttr(e, "topMargin", -1));
				p.setLeftMargin(intAttr(e, "leftMargin", -1));
				p.setRightMargin(intAttr(e, "rightMargin", -1));
				p.setBottomMargin(intAttr(e, "bottomMargin", -1));
			} else if (n.equals("params")) {
				// Only "param" children are read; other tags inside params are skipped.
				for (Iterator pi = e.elementIterator("param"); pi.hasNext();) {
					Element pe = (Element) pi.next();
					NamedValue nv = new NamedValue(attr(pe, "name", ""), attr(pe, "value", ""), attr(pe, "label", ""));
					nv.type = attr(pe, "type", nv.type);
					nv.note = attr(pe, "note", nv.note);
					doc.params.add(nv);
				}
			} else if (n.equals("xdata")) {
				doc.xdataUrl = attr(e, "url", "");
			} else if (n.equals("conns")) {
				for (Iterator ci = e.elementIterator("conn"); ci.hasNext();) {
					Element ce = (Element) ci.next();
					DbConnection c = new DbConnection(attr(ce, "name", ""), attr(ce, "driver", ""), attr(ce, "url", ""),
							attr(ce, "user", ""), attr(ce, "password", ""), intAttr(ce, "minConn", 0),
							intAttr(ce, "maxConn", 0));
					// Keyed by name, so a second conn with the same name replaces the first.
					doc.connMap.put(c.name, c);
				}
			} else if (n.equals("rowsets")) {
				for (Iterator ri = e.elementIterator("rowset"); ri.hasNext();) {
					Element re = (Element) ri.next();
					String name = attr(re, "name", "");
					doc.rowSetMap.put(name, new CachedQuery(doc, name, attr(re, "conn", ""), attr(re, "sql", "")));
				}
			} else if (n.equals("back") || n.equals("front")) {
				Element2 box = new EmptyBlock(doc, attributesOf(e));
				box.bodyText = "rect";
				readChildren(doc, box, e);
				if (n.equals("back")) {
					doc.backRect = box;
				} else {
					doc.frontRect = box;
				}
			} else if (n.equals("body")) {
				for (Iterator bi = e.elementIterator(); bi.hasNext();) {
					DocNode node = fromElement(doc, (Element) bi.next());
					if (node instanceof Paragraph2) {
						doc.paraList.add(node);
					} else {
						doc.shapeList.add(node);
					}
				}
			}
		}
		return doc;
	}

	/** The node of element e and its children; an unknown tag gives a box keeping the tag. */
	public static DocNode fromElement(XDoc doc, Element e) {
		HashMap atts = attributesOf(e);
		// Text becomes the TEXT_KEY attribute only for an element with no child elements and
		// non-empty text, which matches toElement writing text only for childless nodes.
		if (e.elements().isEmpty() && e.getText().length() > 0) {
			atts.put(DocNode.TEXT_KEY, e.getText());
		}
		DocNode node = newNode(doc, e.getName(), atts);
		readChildren(doc, node, e);
		return node;
	}

	private static void readChildren(XDoc doc, DocNode node, Element e) {
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element ce = (Element) it.next();
			// An xdoc child of a cdoc is parsed as its own document rather than as a child node.
			// The copy is needed because the element still belongs to the outer tree.
			if (node instanceof EmbedDocShape && ce.getName().equals(ROOT)) {
				((EmbedDocShape) node).embeddedDoc = parse(DocumentHelper.createDocument(ce.createCopy()));
				continue;
			}
			DocNode child = fromElement(doc, ce);
			child.parent = node;
			node.children.add(child);
		}
	}

	private static Class classOf(String tag) {
		for (int i = 0; i < TAGS.length; i++) {
			if (TAGS[i][0].equals(tag)) {
				try {
					// The simple class name from TAGS is resolved in this class's package; a
					// missing class gives null, and newNode then falls back to a plain box.
					return Class.forName(XmlWriter.class.getPackage().getName() + "." + TAGS[i][1]);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static DocNode newNode(XDoc doc, String tag, HashMap atts) {
		Class c = classOf(tag);
		if (c != null) {
			try {
				// A node class must have a public (XDoc, HashMap) constructor. If it has none, or
				// construction throws, the tag is kept on a plain Element2, so toElement writes
				// the same tag back.
				Constructor ctor = c.getConstructor(new Class[] { XDoc.class, HashMap.class });
				return (DocNode) ctor.newInstance(new Object[] { doc, atts });
			} catch (Exception e) {
				// falls back to a plain box below
			}
		}
		Element2 box = new Element2(doc, atts);
		box.bodyText = tag;
		return box;
	}

	/** The attributes of e as a map of strings. */
	public static HashMap attributesOf(Element e) {
		HashMap map = new HashMap();
		for (Iterator it = e.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	/** The element of node and its children. */
	public static Element toElement(DocNode node) {
		// A null or empty bodyText is written with the tag "rect".
		Element e = DocumentHelper.createElement(node.bodyText != null && node.bodyText.length() > 0 ? node.bodyText : "rect");
		HashMap atts = node.getAttMap();
		Map dflt = defaultsOf(node.getClass());
		ArrayList keys = new ArrayList(atts.keySet());
		// Keys are sorted so the attribute order of the output is the same on every write.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String k = (String) keys.get(i);
			Object v = atts.get(k);
			// Null values are dropped, and TEXT_KEY is written as element text below rather than
			// as an attribute.
			if (v == null || k.equals(DocNode.TEXT_KEY)) {
				continue;
			}
			String s = v.toString();
			// A "name" is dropped only when it is empty. Any other key is dropped when it equals
			// the class default, or when it is empty and the class has no default for it. For
			// example, "x" with value "0" against a default of "0" is skipped, and "color" with
			// value "" and no default is skipped.
			if (k.equals("name") ? s.length() == 0 : s.equals(dflt.get(k)) || (s.length() == 0 && !dflt.containsKey(k))) {
				continue;
			}
			e.addAttribute(k, s);
		}
		Object text = atts.get(DocNode.TEXT_KEY);
		if (text != null && text.toString().length() > 0 && node.children.isEmpty()) {
			e.setText(text.toString());
		}
		for (int i = 0; i < node.children.size(); i++) {
			e.add(toElement((DocNode) node.children.get(i)));
		}
		if (node instanceof EmbedDocShape && ((EmbedDocShape) node).embeddedDoc != null) {
			e.add(toDom(((EmbedDocShape) node).embeddedDoc).getRootElement().createCopy());
		}
		return e;
	}

	/** Attribute values of a new node of the class, null for a class without (XDoc) constructor. */
	private static synchronized Map defaultsOf(Class c) {
		// Synchronized because the cache is a shared static HashMap.
		Map m = (Map) defaultMaps.get(c);
		if (m == null) {
			try {
				// The prototype is built on a new empty XDoc. A class without an (XDoc)
				// constructor, or one whose constructor throws, caches an empty map, so every
				// non-empty value of that class is written.
				DocNode n = (DocNode) c.getConstructor(new Class[] { XDoc.class }).newInstance(new Object[] { new XDoc() });
				m = n.getAttMap();
			} catch (Exception e) {
				m = new HashMap();
			}
			defaultMaps.put(c, m);
		}
		return m;
	}

	public static Document toDom(XDoc doc) {
		Element root = DocumentHelper.createElement(ROOT);
		Document document = DocumentHelper.createDocument(root);
		// Each root attribute is written only when it differs from this literal value; parse keeps
		// the XDoc field's initial value when the attribute is absent.
		if (!doc.layoutFlow.equals("h")) {
			root.addAttribute("layoutFlow", doc.layoutFlow);
		}
		if (!doc.sizeType.equals("normal")) {
			root.addAttribute("sizeType", doc.sizeType);
		}
		if (doc.column != 1) {
			root.addAttribute("column", String.valueOf(doc.column));
		}
		if (doc.excursion != 0) {
			root.addAttribute("excursion", String.valueOf(doc.excursion));
		}
		if (!doc.metaMap.isEmpty()) {
			Element meta = root.addElement("meta");
			for (Iterator it = doc.metaMap.keySet().iterator(); it.hasNext();) {
				Object k = it.next();
				Object v = doc.metaMap.get(k);
				// Meta keys become element names and their values become text; parse reads each
				// child's name and text back into metaMap.
				meta.addElement(k.toString()).setText(v == null ? "" : v.toString());
			}
		}
		Element paper = doc.getPaper().toElement();
		// PageSetup decides whether a paper element is needed; null means nothing is written.
		if (paper != null) {
			root.add(paper);
		}
		if (!doc.params.isEmpty()) {
			Element ps = root.addElement("params");
			for (int i = 0; i < doc.params.size(); i++) {
				NamedValue nv = (NamedValue) doc.params.get(i);
				ps.addElement("param").addAttribute("name", nv.name).addAttribute("label", nv.label)
						.addAttribute("type", nv.type).addAttribute("value", nv.value).addAttribute("note", nv.note);
			}
		}
		if (doc.xdataUrl != null && doc.xdataUrl.length() > 0) {
			root.addElement("xdata").addAttribute("url", doc.xdataUrl);
		}
		if (!doc.connMap.isEmpty()) {
			Element cs = root.addElement("conns");
			for (Iterator it = doc.connMap.values().iterator(); it.hasNext();) {
				DbConnection c = (DbConnection) it.next();
				cs.addElement("conn").addAttribute("name", c.name).addAttribute("driver", c.driver)
						.addAttribute("url", c.url).addAttribute("user", c.user).addAttribute("password", c.password)
						.addAttribute("minConn", String.valueOf(c.minConn)).addAttribute("maxConn", String.valueOf(c.maxConn));
			}
		}
		if (!doc.rowSetMap.isEmpty()) {
			Element rs = root.addElement("rowsets");
			for (Iterator it = doc.rowSetMap.values().iterator(); it.hasNext();) {
				CachedQuery q = (CachedQuery) it.next();
				rs.addElement("rowset").addAttribute("name", q.title).addAttribute("conn", q.getQuery())
						.addAttribute("sql", q.getParams());
			}
		}
		// The two boxes are written as ordinary nodes, then renamed to the tags that parse
		// recognises.
		Element back = toElement(doc.backRect);
		back.setName("back");
		root.add(back);
		Element front = toElement(doc.frontRect);
		front.setName("front");
		root.add(front);
		// body is always written, even when both lists are empty.
		Element body = root.addElement("body");
		for (int i = 0; i < doc.paraList.size(); i++) {
			body.add(toElement((DocNode) doc.paraList.get(i)));
		}
		for (int i = 0; i < doc.shapeList.size(); i++) {
			body.add(toElement((DocNode) doc.shapeList.get(i)));
		}
		return document;
	}

	public static String toXmlString(XDoc doc) {
		StringWriter sw = new StringWriter();
		try {
			// write flushes into the StringWriter, so sw holds the complete text before it is
			// read.
			write(toDom(doc), sw);
		} catch (IOException e) {
			// a StringWriter does not fail
		}
		return sw.toString();
	}

	/** Line breaks and tabs in attribute values are written as character references; a reader turns literal ones into spaces. */
	private static class AttrWriter extends XMLWriter {
		AttrWriter(Writer w, OutputFormat f) {
			super(w, f);
		}

		protected String escapeAttributeEntities(String s) {
			// The parent's escaping runs first, so the "&" of the added references is not escaped
			// a second time.
			return super.escapeAttributeEntities(s).replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
		}
	}

	private static void write(Document d, Writer w) throws IOException {
		// Empty indent with newlines on gives one element per line, declared as UTF-8.
		OutputFormat f = new OutputFormat("", true, "UTF-8");
		XMLWriter xw = new AttrWriter(w, f);
		xw.write(d);
		xw.flush();
	}

	/** Writes the document as UTF-8 XML; the stream is flushed, not closed. */
	public static void writeTo(XDoc doc, OutputStream out) throws HgException {
		try {
			OutputFormat f = new OutputFormat("", true, "UTF-8");
			// The stream writer encodes in UTF-8, matching the encoding named in the declaration.
			XMLWriter xw = new AttrWriter(new OutputStreamWriter(out, "UTF-8"), f);
			xw.write(toDom(doc));
			// Flushing pushes the encoder's buffered bytes into out; closing out is left to the
			// caller.
			xw.flush();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** Writes the document as XML; the writer is flushed, not closed. */
	public static void writeTo(XDoc doc, Writer out) throws HgException {
		try {
			write(toDom(doc), out);
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** Writes the document to the file path. */
	public static void writeTo(XDoc doc, String path) throws HgException {
		OutputStream out = null;
		try {
			// The stream is closed in finally whether writing succeeds or fails, and a failure to
			// close is ignored.
			out = new FileOutputStream(path);
			writeTo(doc, out);
		} catch (IOException e) {
			throw new HgException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already written
				}
			}
		}
	}

	private static String attr(Element e, String name, String dflt) {
		String v = e.attributeValue(name);
		// A present but empty attribute returns "", not dflt.
		return v != null ? v : dflt;
	}

	private static int intAttr(Element e, String name, int dflt) {
		try {
			// The default goes through the same parse when the attribute is absent. Surrounding
			// blanks are trimmed, so " 12 " gives 12, while "12px" fails and gives dflt.
			return Integer.parseInt(attr(e, name, String.valueOf(dflt)).trim());
		} catch (NumberFormatException ex) {
			return dflt;
		}
	}
}
