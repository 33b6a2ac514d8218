/*
 * Converts an xlsx workbook into a table document by way of CSV text: read() unzips the entries,
 * collects the shared strings, picks sheet1 or else the first worksheet by name, writes each row
 * of its sheetData as one quoted CSV line, and parses the result with CsvImporter. column() turns
 * cell references into column indexes so missing cells become empty fields, and text() gathers the
 * string runs.
 */
package com.obdatix.doc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

import com.talvezo.util.XmlUtil;

/**
 * Reads the first worksheet of an Excel 2007+ workbook (xlsx) into a table-view document: the cell
 * texts (shared and inline strings, values) in their rows and columns, laid out as CsvImporter
 * lays out a CSV table.
 */
public class XlsxReader {

	public XDoc read(InputStream in) throws Exception {
		Map entries = DocUtil.readZip(in);
		List shared = new ArrayList();
		if (entries.containsKey("xl/sharedStrings.xml")) {
			for (Iterator it = xml(entries, "xl/sharedStrings.xml").getRootElement().elementIterator("si"); it
					.hasNext();) {
				shared.add(text((Element) it.next()));
			}
		}
		String sheet = "xl/worksheets/sheet1.xml";
		if (!entries.containsKey(sheet)) {
			// Entries are sorted by name, so "sheet10.xml" would be taken before "sheet2.xml".
			for (Iterator it = new TreeMap(entries).keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (name.startsWith("xl/worksheets/") && name.endsWith(".xml")) {
					sheet = name;
					break;
				}
			}
		}
		StringBuffer csv = new StringBuffer();
		Element data = xml(entries, sheet).getRootElement().element("sheetData");
		int lastRow = 0;
		for (Iterator rows = data.elementIterator("row"); rows.hasNext();) {
			Element row = (Element) rows.next();
			int r = Integer.parseInt(row.attributeValue("r", String.valueOf(lastRow + 1)));
			// Skipped rows become empty lines: after row 2, a row with r="5" adds two newlines for
			// rows 3 and 4.
			for (; lastRow < r - 1; lastRow++) {
				csv.append('\n');
			}
			int col = -1;
			for (Iterator cells = row.elementIterator("c"); cells.hasNext();) {
				Element c = (Element) cells.next();
				int target = column(c.attributeValue("r"), col + 1);
				// Commas pad up to the target column; a first cell at "C" gives two commas,
				// placing it in the third field.
				for (; col < target; col++) {
					if (col >= 0) csv.append(',');
				}
				String t = c.attributeValue("t", "");
				String v;
				if (t.equals("s")) {
					v = (String) shared.get(Integer.parseInt(c.elementTextTrim("v")));
				} else if (t.equals("inlineStr")) {
					v = c.element("is") == null ? "" : text(c.element("is"));
				} else {
					v = c.elementText("v") == null ? "" : c.elementText("v");
				}
				// Every value is quoted with inner quotes doubled, so commas and line breaks
				// inside a cell stay in one field.
				csv.append('"').append(v.replace("\"", "\"\"")).append('"');
			}
			csv.append('\n');
			lastRow = r;
		}
		return new CsvImporter().parse(new StringReader(csv.toString()));
	}

	/** Column index (from 0) of a cell reference like "C7"; dflt without a reference. */
	private static int column(String ref, int dflt) {
		// Letters read as base 26 from A=1: "C7" gives 3-1 = 2, "AB3" gives 1*26+2-1 = 27.
		if (ref == null) {
			return dflt;
		}
		int col = 0;
		for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
			col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
		}
		return col - 1;
	}

	/** The text of all t elements below e. */
	private static String text(Element e) {
		StringBuffer sb = new StringBuffer();
		// Plain text is a direct t child; rich text keeps each part in an r run, read recursively;
		// other children are skipped.
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element c = (Element) it.next();
			if (c.getName().equals("t")) {
				sb.append(c.getText());
			} else if (c.getName().equals("r")) {
				sb.append(text(c));
			}
		}
		return sb.toString();
	}

	private static Document xml(Map entries, String name) throws Exception {
		return XmlUtil.createSAXReader().read(new ByteArrayInputStream((byte[]) entries.get(name)));
	}
}
