package com.talvezo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * dom4j helpers: safe parsing, objects as XML, text of nodes and the escaping of values kept on
 * one "name=value" line.
 */
public class XmlUtil {
	/**
	 * The element name of list and array items.
	 */
	public static final String ITEM = "row";

	/**
	 * A reader that resolves no external entity and loads no external DTD.
	 */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// the parser does not know these features; it reads with its defaults
		}
		return reader;
	}

	/**
	 * Reads the XML document at a file path or URL.
	 */
	public static Document read(String url) throws HgException {
		try {
			InputStream in = new UrlStream(url).openStream();
			try {
				return createSAXReader().read(in, url);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new HgException("读取XML错误: " + url, e);
		}
	}

	public static Document fromObj(Object obj) {
		return fromObj(obj, "xdata");
	}

	/**
	 * The object as an XML document. A Document is returned as it is, and a String holding XML is
	 * parsed. Anything else becomes the content of a root element of that name: a Map gives one
	 * child per entry (a list value repeats the child), a Collection or array one "row" per item,
	 * an Element a copy, a Throwable an "error" and a "cause" child (message and stack trace), a
	 * Date its "yyyy-MM-dd HH:mm:ss" text, a number, String, Boolean or Character its text, and
	 * another object one child per bean property.
	 */
	public static Document fromObj(Object obj, String rootName) {
		if (obj instanceof Document) {
			return (Document) obj;
		}
		if (obj instanceof String && ((String) obj).trim().startsWith("<")) {
			try {
				return createSAXReader().read(new StringReader((String) obj));
			} catch (Exception e) {
				// not XML: kept as text below
			}
		}
		Document doc = DocumentHelper.createDocument();
		fill(doc.addElement(rootName), obj);
		return doc;
	}

	private static void fill(Element el, Object obj) {
		if (obj == null) {
			return;
		}
		if (obj instanceof Document) {
			el.add(((Document) obj).getRootElement().createCopy());
		} else if (obj instanceof Element) {
			el.add(((Element) obj).createCopy());
		} else if (obj instanceof Map) {
			for (Iterator it = ((Map) obj).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				String name = elementName(String.valueOf(e.getKey()));
				Object v = e.getValue();
				if (v instanceof Collection || (v != null && v.getClass().isArray())) {
					for (Iterator items = items(v).iterator(); items.hasNext();) {
						fill(el.addElement(name), items.next());
					}
				} else {
					fill(el.addElement(name), v);
				}
			}
		} else if (obj instanceof Collection || obj.getClass().isArray()) {
			for (Iterator it = items(obj).iterator(); it.hasNext();) {
				fill(el.addElement(ITEM), it.next());
			}
		} else if (obj instanceof Throwable) {
			Throwable t = (Throwable) obj;
			el.addElement("error").setText(t.getMessage() != null ? t.getMessage() : t.toString());
			el.addElement("cause").addCDATA(HgException.getStackTraceMsg(t));
		} else if (obj instanceof Date) {
			el.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) obj));
		} else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
				|| obj instanceof Character || obj instanceof Enum) {
			el.setText(obj.toString());
		} else {
			try {
				BeanInfo info = Introspector.getBeanInfo(obj.getClass(), Object.class);
				PropertyDescriptor[] pds = info.getPropertyDescriptors();
				for (int i = 0; i < pds.length; i++) {
					Method getter = pds[i].getReadMethod();
					if (getter != null) {
						fill(el.addElement(elementName(pds[i].getName())), getter.invoke(obj));
					}
				}
			} catch (Exception e) {
				el.setText(obj.toString());
			}
		}
	}

	private static Collection items(Object obj) {
		if (obj instanceof Collection) {
			return (Collection) obj;
		}
		int n = Array.getLength(obj);
		List list = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			list.add(Array.get(obj, i));
		}
		return list;
	}

	/**
	 * The name with the characters an XML name cannot hold replaced by '_'.
	 */
	private static String elementName(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_'
					|| (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			sb.append(ok ? c : '_');
		}
		return sb.length() == 0 ? "_" : sb.toString();
	}

	/**
	 * The text of the node and all its descendants.
	 */
	public static String getFullText(Node node) {
		return node.getStringValue();
	}

	/**
	 * Trims the text of the element and of all its descendants, in place.
	 */
	public static void trimText(Element el) {
		List nodes = el.content();
		for (int i = 0; i < nodes.size(); i++) {
			Node n = (Node) nodes.get(i);
			if (n instanceof Element) {
				trimText((Element) n);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				n.setText(n.getText().trim());
			}
		}
	}

	/**
	 * Escapes a value so that it fits one line: '\\' becomes "\\\\", a line feed "\\n" and a
	 * carriage return "\\r".
	 */
	public static String attEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The reverse of attEncode; a backslash before any other character is kept as it is.
	 */
	public static String attDecode(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s == null ? "" : s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(i + 1);
				if (d == '\\' || d == 'n' || d == 'r') {
					sb.append(d == 'n' ? '\n' : d == 'r' ? '\r' : '\\');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
