/*
 * Unit tests of RowSet and Row. They check that field names are looked up ignoring case, that rows
 * can be inserted at a position, and that reading past the last row fails. Each test builds its
 * own table through the table helper.
 */
package com.hg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RowSetTest {
	private static RowSet table(String... names) {
		List fields = new ArrayList();
		RowSet rs = new RowSet(fields);
		for (String n : names) {
			fields.add(new Field(n));
		}
		return rs;
	}

	@Test
	public void namesAreLookedUpIgnoringCase() throws HgException {
		RowSet rs = table("NAME", "QTY");
		Row row = rs.add();
		row.set("name", "a");
		row.set(1, Integer.valueOf(7));
		assertEquals(1, rs.fieldIndex("Qty"));
		assertEquals("a", rs.get(0).getString("Name"));
		assertEquals(7, row.getInt("qty"));
		assertEquals("a", row.toMap().get("name"));
		assertEquals("", row.getString("missing"));
		assertNull(row.get("missing"));
	}

	@Test
	public void addAtIndexInserts() throws HgException {
		RowSet rs = table("V");
		rs.add().set(0, "first");
		rs.add().set(0, "last");
		// add(1) inserts between first and last, and a blank row added at 0 then shifts all three
		// down, so middle ends at index 2 and last at index 3.
		rs.add(1).set(0, "middle");
		rs.add(0, new Row(rs.cloneFields()));
		assertEquals(4, rs.size());
		assertEquals("middle", rs.getCellValue(2, 0));
		assertEquals("last", rs.getCellValue(3, 0));
	}

	@Test(expected = HgException.class)
	public void getPastTheEndThrows() throws HgException {
		table("V").get(0);
	}
}
