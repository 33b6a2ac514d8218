/*
 * Tests a round trip through RowSetXml: a string table whose first row names the columns becomes
 * an XML document, and parse reads it back as a RowSet. toXml(rs, false) writes a <data> form that
 * keeps the column types, and toText writes tab-separated lines.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.RowSet;

import java.sql.Types;

import org.junit.Test;

public class RowSetXmlTest {
	@Test
	public void parseReadsWhatToXmlWrites() throws HgException {
		String xml = RowSetXml.toXml(new String[][] { { "类别", "$XPATH" }, { "A", "/r/x" }, { "B<&>", null } });
		assertTrue(xml.startsWith("<?xml"));
		RowSet rs = RowSetXml.parse(xml);
		// The type is changed before writing, so that the second parse shows whether toXml(rs,
		// false) carries column types.
		rs.fieldAt(1).type = Types.INTEGER;
		String data = RowSetXml.toXml(rs, false);
		assertTrue(data.startsWith("<data>"));
		RowSet back = RowSetXml.parse(data);
		assertEquals(2, back.size());
		assertEquals("类别", back.fieldAt(0).name);
		assertEquals(Types.INTEGER, back.fieldAt(1).type);
		// Field lookup ignores case, so "$xpath" finds the "$XPATH" column.
		assertEquals("/r/x", back.get(0).getString("$xpath"));
		assertEquals("B<&>", back.getCellValue(1, 0));
		// The null cell written at the start comes back as an empty string.
		assertEquals("", back.getCellValue(1, 1));
		assertEquals("类别\t$XPATH\nA\t/r/x\nB<&>\t\n", RowSetXml.toText(back));
	}

	@Test(expected = HgException.class)
	public void parseRejectsOtherXml() throws HgException {
		RowSetXml.parse("<data><row/></data>");
	}
}
