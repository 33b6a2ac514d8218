/*
 * Builds a small in-memory document backed by an H2 table, opens an engine session on it, and
 * checks that templates, queries and page tokens resolve document names and registered functions
 * through that session. setUp fills the document first, then opens the session and seeds the
 * attributes that the heading functions read. tearDown closes the session before dropping the
 * table. Every test renders or queries through the same shared session.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.DbConnection;
import com.talvezo.util.HgException;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The document functions and names, run through the engine on a small document: a parameter, a
 * meta value, a named box, a list over a data set, three headings, XML data of grid cells and a
 * data set on an H2 connection.
 */
public class DocFunctionsTest {
	private Connection h2;

	private XDoc doc;

	private SqlSession st;

	@Before
	public void setUp() throws Exception {
		// The document's own connection uses the same in-memory database name, so it sees this emp
		// table. DB_CLOSE_DELAY=-1 keeps the database alive until the JVM ends, which is why
		// tearDown drops the table before the next test creates it again.
		h2 = DriverManager.getConnection("jdbc:h2:mem:docfunc;DB_CLOSE_DELAY=-1", "sa", "");
		h2.createStatement().execute("create table emp(name varchar(9), sal int);"
				+ "insert into emp values ('ann', 30), ('bob', 10), ('cid', 20)");
		doc = new XDoc();
		doc.setParam("title", "Report");
		// The meta value is itself a template; resolvesDocumentNames expects it to read back as
		// "Report by Ann".
		doc.metaMap.put("author", "{%p('title')%} by Ann");
		Element2 box = new Element2(doc);
		box.name = "box";
		Element2.setText(box, "Hello");
		doc.shapeList.add(box);
		RowSetDocument list = new RowSetDocument(doc);
		list.name = "list";
		list.rowSetName = "emp";
		doc.shapeList.add(list);
		heading(1, "One");
		heading(2, "One.A");
		heading(1, "Two");
		// The cells are out of order on purpose. The row='10' cell has no col, and " d " is
		// padded, so the pivot has to default col with nvl, trim values, and order with to_int.
		// Plain string order would put row "10" before row "2".
		doc.xdata = DocumentHelper.parseText("<t><c row='10'>e</c><c row='2' col='2'> d </c>"
				+ "<c row='1' col='1'>a</c><c row='1' col='2'>b</c><c row='2' col='1'>c</c></t>");
		doc.connMap.put("h2", new DbConnection("h2", "org.h2.Driver", "jdbc:h2:mem:docfunc", "sa", "", 1, 1));
		doc.rowSetMap.put("emp", new CachedQuery(doc, "emp", "h2", "select name, sal from emp order by name"));
		st = DocEngine.openConnection(doc);
		// With headParaInxs and headParaRows empty, hs() lists the top-level headings.
		// readsTheHeadings pushes a row and an index to step into the first one.
		st.attributes.put("headParas", HeadPara.collect(doc));
		st.attributes.put("headParaInxs", new ArrayList());
		st.attributes.put("headParaRows", new ArrayList());
	}

	@After
	public void tearDown() throws Exception {
		st.close();
		h2.createStatement().execute("drop table emp");
		h2.close();
	}

	/**
	 * Headings go into paraList in call order, which sets the order hs() reports them in.
	 */
	private void heading(int level, String text) {
		Paragraph2 p = new Paragraph2(doc);
		p.heading = level;
		TextElement t = new TextElement(doc);
		t.text = text;
		p.children.add(t);
		doc.paraList.add(p);
	}

	private String render(String template) {
		return DocEngine.renderText(st, template);
	}

	/**
	 * Writes the field names, then each row after a ";", with cells joined by commas, for example
	 * "NAME,D;ann,60;cid,40". A null cell prints as "null".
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
	public void resolvesDocumentNames() {
		assertEquals("Report|Hello|HELLO|Report by Ann|ann", render("{%P.title%}|{%A.box.text%}|{%T.hello%}|{%M.author%}|{%S.emp%}"));
		assertEquals("New", render("{%$P.title='New'%}{%P.title%}"));
		assertEquals("1: Hello", DocEngine.expandPageTokens("#PAGENO#: #A.box.text#", doc));
	}

	@Test
	public void callsEachRegisteredFunction() throws Exception {
		// The sum adds the sal values 30 + 10 + 20 = 60.
		assertEquals("Report|none|Hello|Report by Ann|hello|60", render("{%p('title')%}|{%P('x', 'none')%}|{%a('box')%}"
				+ "|{%m('author')%}|{%t('hello')%}|{%sum(s('emp'), sal)%}"));
		// The count query keeps ann (30) and cid (20), giving 2.
		assertEquals("b|1|c|2", render("{%xv('/t/c[4]')%}|{%XV('/t/c[3]/@col')%}|{%xn('/t/*')%}|{%q('h2', 'select count(*) from emp where sal > 10')%}"));
		assertEquals("30|ann", render("{%v('list', 'sal')%}|{%list.name%}"));
		// sal > 10 keeps ann and cid, and doubling gives 60 and 40 in descending order.
		assertEquals("NAME,D;ann,60;cid,40", dump(st.query("select name, sal * 2 d from s('emp') where sal > 10 order by sal desc")));
		// A missing col counts as 0, so only the row-10 cell "e" and the row-2 col-2 cell " d "
		// pass, the latter untrimmed.
		assertEquals("R,V;10,e;2, d ", dump(st.query("select xv('./@row') r, xv() v from xs('/t/c') where nvl(xv('./@col'), 0) <> 1 and xv('./@row') <> 1")));
		String table = render("{%xtable(s('emp'))%}");
		assertTrue(table, table.indexOf("<rect row=\"2\" col=\"1\" sizeType=\"autosize\">ann</rect>") > 0);
		assertEquals(Charset.defaultCharset().name(), render("{%charset()%}"));
		// The expected row count comes from the platform's printable services, so the check holds
		// on a machine with no printers.
		PrintService[] ps = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		assertEquals(ps.length, ((RowSet) st.query("from printer()")).size());
	}

	@Test
	public void runsTheGridPivotOverXmlData() throws HgException {
		// the query XmlEditPane writes for the cells of an /xdoc table with two columns
		assertEquals("C1,C2;a,b;c,d;e,null", dump(st.query("(select max(decode(nvl(xv('./@col'),1),1,trim(xv()))) c1,"
				+ "max(decode(nvl(xv('./@col'),1),2,trim(xv()))) c2 from xs('/t/*') group by xv('./@row') order by to_int(xv('./@row')))")));
	}

	@Test
	public void readsTheHeadings() throws HgException {
		RowSet top = st.query("from hs()");
		assertEquals("TXT,INX;One,1;Two,2", dump(top));
		((ArrayList) st.attributes.get("headParaRows")).add(top.get(0));
		((ArrayList) st.attributes.get("headParaInxs")).add(Integer.valueOf(0));
		// With the first top heading pushed at index 0, ht() and hi() report it, and hs() lists
		// its child with the index path 1,1.
		assertEquals("One|1|TXT,INX;One.A,1,1", render("{%ht()%}|{%hi()%}|") + dump(st.query("from hs()")));
	}
}
