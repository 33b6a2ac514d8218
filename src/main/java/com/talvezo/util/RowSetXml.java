package com.talvezo.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A {@link RowSet} as XML and as text. The XML, which {@link #parse(String)} reads back:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;data&gt;&lt;fields&gt;&lt;field name="NAME" type="12"/&gt;...&lt;/fields&gt;
 * &lt;row&gt;&lt;NAME&gt;value&lt;/NAME&gt;...&lt;/row&gt;...&lt;/data&gt;
 * </pre>
 *
 * A row holds one element per field, in field order, named after the field, or "c1", "c2"...
 * when the field name is not an XML name. Values are written as text, so they come back as
 * strings, and null comes back as "".
 */
public class RowSetXml {
	private static final Pattern XML_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.\\-]*");

	private RowSetXml() {
	}

	/** The XML of rs, with the XML declaration. */
	public static String toXml(RowSet rs) throws HgException {
		return toXml(rs, true);
	}

	/**
	 * The XML of rs; with declaration false it starts at the &lt;data&gt; element.
	 */
	public static String toXml(RowSet rs, boolean declaration) throws HgException {
		List fields = new ArrayList();
		for (int i = 0; i < rs.fieldSize(); i++) {
			fields.add(rs.fieldAt(i));
		}
		List rows = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			Object[] values = new Object[fields.size()];
			for (int j = 0; j < values.length; j++) {
				values[j] = row.get(j);
			}
			rows.add(values);
		}
		return toXml(fields, rows, declaration);
	}

	/**
	 * The XML of a table given as text: row 0 holds the field names, the other rows the values.
	 */
	public static String toXml(String[][] table) {
		List fields = new ArrayList();
		List rows = new ArrayList();
		for (int i = 0; i < table.length; i++) {
			if (i == 0) {
				for (int j = 0; j < table[0].length; j++) {
					fields.add(new Field(table[0][j]));
				}
			} else {
				rows.add(table[i]);
			}
		}
		return toXml(fields, rows, true);
	}

	private static String toXml(List fields, List rows, boolean declaration) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("data");
		Element fe = root.addElement("fields");
		String[] tags = new String[fields.size()];
		for (int i = 0; i < tags.length; i++) {
			Field f = (Field) fields.get(i);
			String name = f.name == null ? "" : f.name;
			fe.addElement("field").addAttribute("name", name).addAttribute("type", String.valueOf(f.type));
			tags[i] = XML_NAME.matcher(name).matches() ? name : "c" + (i + 1);
		}
		for (int i = 0; i < rows.size(); i++) {
			Object[] values = (Object[]) rows.get(i);
			Element re = root.addElement("row");
			for (int j = 0; j < tags.length; j++) {
				Object v = j < values.length ? values[j] : null;
				re.addElement(tags[j]).setText(v == null ? "" : v.toString());
			}
		}
		return declaration ? doc.asXML() : root.asXML();
	}

	/**
	 * Reads what toXml writes, with or without the declaration.
	 *
	 * @throws HgException
	 *             when xml is not well-formed or has no &lt;fields&gt; element
	 */
	public static RowSet parse(String xml) throws HgException {
		Element root;
		try {
			root = DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new HgException("行集XML格式错误", e);
		}
		Element fe = root.element("fields");
		if (fe == null) {
			throw new HgException("行集XML缺少fields元素");
		}
		List fields = new ArrayList();
		for (Iterator it = fe.elementIterator("field"); it.hasNext();) {
			Element f = (Element) it.next();
			int type;
			try {
				type = Integer.parseInt(f.attributeValue("type", ""));
			} catch (NumberFormatException e) {
				type = Types.VARCHAR;
			}
			fields.add(new Field(f.attributeValue("name", ""), type));
		}
		RowSet rs = new RowSet(fields);
		for (Iterator it = root.elementIterator("row"); it.hasNext();) {
			List cells = ((Element) it.next()).elements();
			Row row = rs.add();
			for (int j = 0; j < cells.size() && j < fields.size(); j++) {
				row.set(j, ((Element) cells.get(j)).getText());
			}
		}
		return rs;
	}

	/**
	 * rs as plain text: a line of field names, then one line per row; cells are separated by tabs,
	 * lines end with "\n", and null is written as "".
	 */
	public static String toText(RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.fieldSize(); i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(rs.fieldAt(i).name);
		}
		sb.append('\n');
		for (int r = 0; r < rs.size(); r++) {
			Row row = rs.get(r);
			for (int i = 0; i < rs.fieldSize(); i++) {
				if (i > 0) {
					sb.append('\t');
				}
				Object v = row.get(i);
				sb.append(v == null ? "" : v.toString());
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
