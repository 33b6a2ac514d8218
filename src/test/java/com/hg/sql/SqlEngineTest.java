/*
 * Tests of the SQL layer: SqlValue evaluation with and without parameters and a session, the name
 * resolver and registered functions, SqlSession queries over a RowSet bound as T, the XML-backed
 * DataStore, and SqlText quoting and splitting. The static SqlValue.resolver is shared by every
 * test, so it is cleared before each test and the value captured at construction is put back
 * afterwards.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlEngineTest {
	/**
	 * JUnit 4 creates a new test instance for each test method, so this captures the resolver as
	 * it was just before that test.
	 */
	private final FieldAccessor saved = SqlValue.resolver;

	@Before
	public void noResolver() {
		SqlValue.resolver = null;
	}

	@After
	public void resetResolver() {
		SqlValue.resolver = saved;
	}

	/**
	 * Evaluates with no session and returns the raw value, so the asserted types are the engine's
	 * own: Long for integer results, Double for a division, otherwise String or Boolean.
	 */
	private static Object eval(SqlParams params, String expr) throws HgException {
		SqlValue v = new SqlValue(params, expr);
		v.eval(null);
		return v.value;
	}

	private static RowSet table(String[] names, Object[][] rows) throws HgException {
		ArrayList fields = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			fields.add(new Field(names[i]));
		}
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < rows.length; i++) {
			Row row = rs.add();
			for (int j = 0; j < names.length; j++) {
				row.set(j, rows[i][j]);
			}
		}
		return rs;
	}

	/**
	 * Runs one statement in a fresh SqlSession with the table bound to the name T, and casts its
	 * result to a RowSet.
	 */
	private static RowSet query(String sql, Object table) throws HgException {
		SqlParams params = new SqlParams(null);
		params.values.put("T", table);
		SqlSession st = new SqlSession();
		st.execute(sql, params);
		return (RowSet) st.result;
	}

	/**
	 * The field names form the header, then each row follows after a semicolon with its cells
	 * joined by commas; two columns and one row give NAME,PORT;a,1.
	 */
	private static String dump(RowSet rs) throws HgException {
		StringBuilder b = new StringBuilder();
		for (int j = 0; j < rs.fieldSize(); j++) {
			b.append(j > 0 ? "," : "").append(rs.fieldAt(j).name);
		}
		for (int i = 0; i < rs.size(); i++) {
			b.append(";");
			for (int j = 0; j < rs.fieldSize(); j++) {
				b.append(j > 0 ? "," : "").append(rs.getCellValue(i, j));
			}
		}
		return b.toString();
	}

	@Test
	public void evaluatesEachKindOfOperand() throws HgException {
		assertEquals(Long.valueOf(7), eval(null, "1 + 2 * 3"));
		// Division gives a Double even for integers (7 / 2 is 3.5), while + - * % of integers stay
		// Long.
		assertEquals(Double.valueOf(3.5), eval(null, "7 / 2"));
		assertEquals(Long.valueOf(1), eval(null, "-(2 - 3) % 4"));
		assertEquals("it's 2", eval(null, "'it''s ' || 2"));
		assertEquals("ab", eval(null, "'a' + 'b'"));
		// Plus concatenates two strings but adds when one side is a number, so '2' + 3 gives 5,
		// whereas || joined text with the number 2 above.
		assertEquals(Long.valueOf(5), eval(null, "'2' + 3"));
		assertEquals(Boolean.TRUE, eval(null, "'10' > 9 and not (1 = 2) or false"));
		assertEquals(Boolean.TRUE, eval(null, "'b' >= 'a' and 1 <> 2 and null is null and 1 is not null"));
		// null = null is false, unlike null is null, so an equality test never matches a null.
		assertEquals(Boolean.FALSE, eval(null, "null = null"));
		// An empty string counts as null for nvl, so the default 5 is returned.
		assertEquals(Long.valueOf(5), eval(null, "nvl('', 5)"));
		// DECODE compares its first argument with each search value in turn, the text '2' matching
		// the number 2, and returns the last argument when none match.
		assertEquals("two", eval(null, "DECODE('2', 1, 'one', 2, 'two', 'other')"));
		assertEquals("other", eval(null, "decode(3, 1, 'one', 'other')"));
		assertEquals("a b", eval(null, "trim('  a b ')"));
		assertEquals(Long.valueOf(12), eval(null, "to_int('12.7')"));
		SqlParams params = new SqlParams(null);
		params.values.put("PAGENO", Long.valueOf(3));
		Date now = new Date();
		params.values.put("WHEN", now);
		assertEquals(Long.valueOf(4), eval(params, "pageno + 1"));
		// A nested SqlParams still finds WHEN among its parent's values; the Date comes back equal
		// to the one stored and is typed Types.DATE.
		SqlValue v = new SqlValue(new SqlParams(params), "when");
		v.eval(null);
		assertEquals(now, v.value);
		assertEquals(Types.DATE, v.type);
	}

	@Test
	public void unknownDottedNamesGoThroughTheResolver() throws HgException {
		final SqlSession session = new SqlSession();
		// This resolver returns the lower-cased name only when called with this session, so the
		// expected text shows both dotted names reached it together with the session eval was
		// given.
		SqlValue.resolver = new FieldAccessor() {
			public Object getValue(SqlSession s, SqlParams p, String name) {
				return s == session ? name.toLowerCase() : null;
			}

			public void setValue(SqlSession s, SqlParams p, String name, Object value) {
			}
		};
		SqlValue v = new SqlValue(null, "P.Title || '/' || A.box.text");
		v.eval(session);
		assertEquals("p.title/a.box.text", v.value);
	}

	@Test
	public void reportsErrors() {
		// Each of these must fail with HgException: division by zero, an unknown function, a
		// dangling operator, an unclosed quote, too many arguments, a plain name with no resolver,
		// and count(*) with no table.
		String[] bad = { "1 / 0", "nosuch(1)", "1 +", "'open", "trim(1, 2)", "x", "count(*)" };
		for (int i = 0; i < bad.length; i++) {
			try {
				eval(null, bad[i]);
				fail(bad[i]);
			} catch (HgException e) {
				// expected
			}
		}
	}

	@Test
	public void callsRegisteredFunctionsIgnoringCaseWithTheSession() throws HgException {
		// The registry maps upper-case names to implementing classes, while the calls below write
		// Charset() and ht(), so lookups must ignore case.
		FuncRegistry.funcClasses.put("CHARSET", "com.hg.doc.func.FuncCharset");
		FuncRegistry.funcClasses.put("HT", "com.hg.doc.func.FuncDocHTxt");
		assertEquals(Charset.defaultCharset().name(), eval(null, "Charset()"));
		SqlSession st = new SqlSession();
		ArrayList rows = new ArrayList();
		rows.add(table(new String[] { "TXT", "INX" }, new Object[][] { { "Intro", "1," } }).get(0));
		// ht() reads the headParaRows attribute of the session it runs in; the one row there has
		// TXT Intro, which comes back joined with the exclamation mark.
		st.attributes.put("headParaRows", rows);
		SqlValue v = new SqlValue(null, "ht() || '!'");
		v.eval(st);
		assertEquals("Intro!", v.value);
		try {
			eval(null, "charset(1)");
			fail();
		} catch (HgException e) {
			// more arguments than declared
		}
	}

	@Test
	public void runsSelectWhereOrderAndAliases() throws HgException {
		RowSet t = table(new String[] { "NAME", "DEPT", "SAL" }, new Object[][] { { "ann", "a", "30" },
				{ "bob", "b", "10" }, { "cid", "a", "20" } });
		// Rows with SAL over 10 are ann (30) and cid (20); sorted descending and doubled they give
		// 60 and 40, although SAL was stored as text.
		assertEquals("NAME,DBL;ann,60;cid,40", dump(query("select name, sal * 2 as dbl from T where sal > 10 order by sal desc", t)));
		assertEquals("NAME,DEPT,SAL;bob,b,10", dump(query("from T where dept = 'b'", t)));
		// The subquery in FROM drops ann, and order by 1 sorts on the first output column, so cid
		// comes before bob.
		assertEquals("N;cid;bob", dump(query("select name n from (select * from T where name <> 'ann') order by 1 desc", t)));
		// Dept a holds ann 30 and cid 20, giving count 2, sum 50 and max name cid; an aggregate
		// without an alias is headed by its own text, max(name).
		assertEquals("DEPT,N,TOTAL,max(name);a,2,50,cid;b,1,10,bob",
				dump(query("select dept, count(*) n, sum(sal) total, max(name) from T group by dept order by dept", t)));
		// An aggregate over no matching rows still yields one row, with count 0.
		assertEquals("C;0", dump(query("select count(*) c from T where sal > 99", t)));
		SqlParams params = new SqlParams(null);
		params.values.put("T", t);
		// With T bound as a parameter, the aggregate functions take the table as their first
		// argument: 30 + 10 + 20 = 60, over 3 rows.
		assertEquals(Long.valueOf(60), eval(params, "sum(T, sal)"));
		assertEquals(Long.valueOf(3), eval(params, "count(T)"));
	}

	@Test
	public void storesRowsInAnXmlFile() throws Exception {
		File file = File.createTempFile("store", ".xml");
		// createTempFile only reserves a unique name; deleting it lets DataStore start with no
		// file at all.
		file.delete();
		ArrayList cols = new ArrayList(Arrays.asList(new Field[] { new Field("NAME"), new Field("PORT") }));
		DataStore store = new DataStore("conn", null, file.getPath(), cols);
		HashMap v = new HashMap();
		v.put("NAME", "a");
		v.put("PORT", "1");
		store.insert(null, v);
		v.put("NAME", "b'c");
		store.insert(null, v);
		HashMap set = new HashMap();
		set.put("PORT", new SqlValue(null, "port + 1"));
		// quote doubles the inner quote, so the condition matches the stored b'c, and port + 1
		// turns its 1 into 2.
		store.update(null, set, new SqlCondition(null, "NAME=" + SqlText.quote("b'c")));
		// A second DataStore on the same path must see what the first one wrote, so the rows
		// reached the file; the delete made through it must then also be seen by store.
		DataStore again = new DataStore("conn", null, file.getPath(), cols);
		assertEquals("NAME,PORT;a,1;b'c,2", dump(again.select(null, null, "", null)));
		again.delete(null, new SqlCondition(null, "port = 1"));
		assertEquals("NAME,PORT;b'c,2", dump(store.select(null, null, "", null)));
		assertEquals(0, store.select(null, null, "", new SqlCondition(null, "NAME='a'")).size());
		file.delete();
	}

	@Test
	public void splitsStatementsAndQuotes() throws HgException {
		// quote leaves the backslash and the line feed as they are and doubles the single quotes,
		// so evaluating the quoted literal gives back the original text.
		assertEquals("C:\\temp\n'x'", eval(null, SqlText.quote("C:\\temp\n'x'")));
		// split breaks at semicolons outside quotes, trims each piece and drops empty ones, so the
		// double semicolon and the trailing one add nothing.
		assertEquals(Arrays.asList("a = ';'", "b"), Arrays.asList(SqlText.split(" a = ';' ;; b;")));
		assertEquals("'it''s'", SqlText.quote("it's"));
		assertEquals("it's", SqlText.toFieldName(" 'it''s' "));
		// Empty input still yields at least one element rather than an empty array.
		assertFalse(SqlText.split("").length == 0);
	}
}
