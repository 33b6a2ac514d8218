/*
 * Tests RowFilterUtil.toWhereClause: each field becomes "short name = 'value'", joined by "and".
 * The "A." prefix is dropped, the single quote in O'Brien is doubled, and numbers are quoted too.
 * With true, a field whose value is empty is left out.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;

import com.hg.data.Field;
import com.hg.data.Row;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RowFilterUtilTest {
	@Test
	public void conditionQuotesValuesAndSkipsEmptyOnes() {
		List fields = new ArrayList();
		fields.add(new Field("A.NAME"));
		fields.add(new Field("NOTE"));
		fields.add(new Field("QTY"));
		Row row = new Row(fields);
		row.set(0, "O'Brien");
		row.set(1, "");
		row.set(2, Integer.valueOf(3));
		assertEquals("NAME = 'O''Brien' and QTY = '3'", RowFilterUtil.toWhereClause(row, true));
		assertEquals("NAME = 'O''Brien' and NOTE = '' and QTY = '3'", RowFilterUtil.toWhereClause(row, false));
	}
}
