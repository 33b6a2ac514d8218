/*
 * A small working replacement of the maker's embedded data/SQL engine (com.hg.sql), which no
 * package registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * A table kept in an XML file: the root element is named after the table, and each row is a
 * "row" element with one attribute per column. Values are stored as text. Every call reads the
 * file (a missing file is an empty table) and every change writes it back.
 */
public class DataStore {
	private final String table;

	private final SqlSession session;

	private final String path;

	private final List columns;

	/**
	 * @param session the session conditions and values are evaluated in (may be null)
	 * @param columns the columns, Field objects
	 */
	public DataStore(String table, SqlSession session, String path, List columns) {
		this.table = table;
		this.session = session;
		this.path = path;
		this.columns = columns;
	}

	/**
	 * The rows matching where (all for null). Only the whole rows in file order are offered:
	 * columns must be null and order empty.
	 */
	public RowSet select(SqlSession session, List columns, String order, SqlCondition where) throws HgException {
		if (columns != null || order != null && order.length() > 0) {
			throw new HgException(table + ": only whole rows in stored order can be selected");
		}
		RowSet rs = load();
		for (int i = rs.size() - 1; i >= 0; i--) {
			if (where != null && !where.test(session(session), rs, i)) {
				rs.remove(i);
			}
		}
		return rs;
	}

	/** Adds a row holding the values of the columns named by the keys (ignoring case). */
	public void insert(SqlSession session, Map values) throws HgException {
		RowSet rs = load();
		rs.add().setData(values);
		save(rs);
	}

	/** Sets each column named by a key of values to its SqlValue, in the rows matching where. */
	public void update(SqlSession session, Map values, SqlCondition where) throws HgException {
		RowSet rs = load();
		for (int i = 0; i < rs.size(); i++) {
			if (where == null || where.test(session(session), rs, i)) {
				Row row = rs.get(i);
				for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					row.set((String) e.getKey(), ((SqlValue) e.getValue()).eval(session(session), rs, i));
				}
			}
		}
		save(rs);
	}

	/** Removes the rows matching where (all for null). */
	public void delete(SqlSession session, SqlCondition where) throws HgException {
		RowSet rs = load();
		for (int i = rs.size() - 1; i >= 0; i--) {
			if (where == null || where.test(session(session), rs, i)) {
				rs.remove(i);
			}
		}
		save(rs);
	}

	private SqlSession session(SqlSession given) {
		return given != null ? given : session;
	}

	private RowSet load() throws HgException {
		RowSet rs = new RowSet(new ArrayList(columns));
		File file = new File(path);
		if (!file.exists()) {
			return rs;
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(file);
			for (Iterator it = doc.getRootElement().elementIterator("row"); it.hasNext();) {
				Element e = (Element) it.next();
				Row row = rs.add();
				for (int i = 0; i < rs.fieldSize(); i++) {
					row.set(i, e.attributeValue(rs.fieldAt(i).name, ""));
				}
			}
			return rs;
		} catch (Exception e) {
			throw new HgException("cannot read " + path + ": " + e.getMessage(), e);
		}
	}

	private void save(RowSet rs) throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(table);
		for (int i = 0; i < rs.size(); i++) {
			Element e = root.addElement("row");
			for (int j = 0; j < rs.fieldSize(); j++) {
				e.addAttribute(rs.fieldAt(j).name, SqlValue.text(rs.getCellValue(i, j)));
			}
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
				writer.write(doc);
				writer.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new HgException("cannot write " + path + ": " + e.getMessage(), e);
		}
	}
}
