/*
 * Feeds small XDoc templates through XDoc.run and checks the result, mostly through its text runs
 * joined by | in document order, and sometimes through attributes read by XPath. Data comes from
 * several places: a three-row H2 sales table made once before all tests, inline XML and JSON, SQL,
 * BSH, POJO and XDOC sources, and run parameters. The cases cover {%...%} expressions, the list,
 * pageset, for, while, field and group loops, if and switch, tables that repeat a bound cell,
 * cross tables, charts, QR codes, tables of contents and saving an embedded sub-document.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obdatix.doc.Control;
import com.obdatix.doc.EmbedDocShape;
import com.obdatix.doc.XmlWriter;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs small templates through XDoc.run and checks the text of the result document.
 */
public class XDocRunTest {
	/**
	 * The connection list the database tests place in the template head. The URL names the
	 * in-memory database that createTable fills, and DB_CLOSE_DELAY=-1 keeps it alive after that
	 * setup connection closes, so later runs still find the table.
	 */
	private static final String CONN = "<conns><conn name='h2' driver='org.h2.Driver'"
			+ " url='jdbc:h2:mem:xdocrun;DB_CLOSE_DELAY=-1' user='sa' password=''/></conns>";

	@BeforeClass
	public static void createTable() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:xdocrun;DB_CLOSE_DELAY=-1", "sa", "");
		Statement st = c.createStatement();
		// Quantities 3, 4 and 5, which total 12. Two rows are east and one is west; two are pen
		// and one is ink. The expected strings below are worked from these rows.
		st.execute("create table sale(region varchar(10), product varchar(10), qty int)");
		st.execute("insert into sale values ('east', 'pen', 3), ('east', 'ink', 4), ('west', 'pen', 5)");
		c.close();
	}

	/** Runs the template (head: elements before body) with params; the result as XML. */
	private static Document run(String head, String body, Map params) throws Exception {
		// The head goes before body under the xdoc root; for example, run(CONN, x) builds
		// <xdoc><conns>…</conns><body>x</body></xdoc>.
		String xml = "<xdoc>" + head + "<body>" + body + "</body></xdoc>";
		// The result is written as XML and parsed back with dom4j so tests can query it by XPath.
		return DocumentHelper.parseText(new XDoc(xml).run(params).toXml());
	}

	private static Document run(String head, String body) throws Exception {
		return run(head, body, new HashMap());
	}

	/** The texts of the text runs, joined by "|". */
	private static String text(Document d) {
		StringBuffer sb = new StringBuffer();
		// Takes every text element at any depth, in document order. Empty runs are skipped so they
		// add no separator.
		for (Iterator it = d.selectNodes("//text").iterator(); it.hasNext();) {
			String t = ((Element) it.next()).getText();
			if (t.length() > 0) {
				sb.append(sb.length() > 0 ? "|" : "").append(t);
			}
		}
		return sb.toString();
	}

	private static String para(String text) {
		return "<para><text>" + text + "</text></para>";
	}

	/** A name written with $, as the outline's meta items write {%$m.title%}, reads as without. */
	@Test
	public void dollarNameReadsTheSameField() throws Exception {
		Document d = run("<meta><title>Report</title></meta>", para("{%$m.title%}={%m.title%}"));
		assertEquals("Report=Report", text(d));
	}

	@Test
	public void listLoopOverJdbcConnectionAndParameterDefault() throws Exception {
		Map params = new HashMap();
		params.put("unit", "pcs");
		// The passed unit, pcs, overrides the param default kg, while title keeps its default
		// Sales because none is passed. l.i counts rows from 1 in qty order.
		Document d = run("<params><param name='title' value='Sales'/><param name='unit' value='kg'/></params>" + CONN,
				para("{%p.title%}") + "<list name='l' conn='h2' sql='select * from sale order by qty'>"
						+ para("{%l.i%}:{%l.product%}={%l.qty%}{%p.unit%}") + "</list>", params);
		assertEquals("Sales|1:pen=3pcs|2:ink=4pcs|3:pen=5pcs", text(d));
	}

	@Test
	public void pagedList() throws Exception {
		// Two rows per page over three rows gives two pages, 3 and 4 and then 5. The inner list
		// reads each page's rows through v('pg','pageRowSet').
		Document d = run(CONN, "<pageset name='pg' rowsPerPage='2' conn='h2' sql='select * from sale order by qty'>"
				+ para("page {%pg.i%} of {%pg.n%}") + "<list name='r' sql=\"from v('pg', 'pageRowSet')\">"
				+ para("{%r.qty%}") + "</list></pageset>");
		assertEquals("page 1 of 2|3|4|page 2 of 2|5", text(d));
	}

	@Test
	public void totalOverTheRowsOfANamedList() throws Exception {
		// s('l') and s.l both name the list's rows: qty sums to 12 and the count is 3. In the
		// output, the totals text comes ahead of the list rows.
		Document d = run(CONN, "<list name='l' conn='h2' sql='select * from sale'>" + para("{%l.qty%}") + "</list>"
				+ para("{%sum(s('l'), qty)%} {%count(s.l, qty)%}"));
		assertEquals("12 3|3|4|5", text(d));
	}

	@Test
	public void totalOverTheXmlRowsOfAList() throws Exception {
		// The XML has two l rows, with q of 3 and 4 and ids 1 and 2. The sum of q is 7, the count
		// is 2, the sum of @id is 3, and the max over every q read as double is 4. The bodiless
		// list only provides rows.
		Document d = run("<xdata url=\"XML:&lt;r&gt;&lt;l id='1'&gt;&lt;q&gt;3&lt;/q&gt;&lt;/l&gt;&lt;l id='2'&gt;&lt;q&gt;4&lt;/q&gt;&lt;/l&gt;&lt;/r&gt;\"/>",
				"<list name='l' sql=\"from xs('/r/l')\"/>" + para("{%sum(s('l'), q)%} {%count(s.l, q)%} {%sum(s.l, @id)%}"
						+ " {%max(xs('/r/l/q'),double(xv()))%}"));
		assertEquals("7 2 3 4", text(d));
	}

	@Test
	public void ifFalseAndTrue() throws Exception {
		Map params = new HashMap();
		params.put("flag", "y");
		// p.flag='y' holds and 1=2 does not, so only the first block's text remains.
		Document d = run("", "<if condition=\"p.flag='y'\">" + para("shown") + "</if><if condition='1=2'>"
				+ para("hidden") + "</if>", params);
		assertEquals("shown", text(d));
	}

	@Test
	public void conditionalAttributeOfListRows() throws Exception {
		// The case expression is worked out per row: qty 3 gets #ffffff and qty 4, being over 3,
		// gets #ff0000. Each row's box is found as the rect holding its text.
		Document d = run(CONN, "<list name='l' conn='h2' sql='select * from sale' fillColor=\"{%case when l.qty&gt;3"
				+ " then '#ff0000' else '#ffffff' end%}\">" + para("{%l.qty%}") + "</list>");
		assertEquals("#ffffff", d.valueOf("//rect[.//text='3']/@fillColor"));
		assertEquals("#ff0000", d.valueOf("//rect[.//text='4']/@fillColor"));
	}

	@Test
	public void textRunFormat() throws Exception {
		Map params = new HashMap();
		params.put("d", "2024-02-01");
		// A format starting n: applies a number pattern, so 1.5 becomes 1.50. One starting d:
		// reformats the date parameter with slashes.
		Document d = run("", "<para><text format='n:###########0.00'>{%1.5%}</text>"
				+ "<text format='d:yyyy/MM/dd'>{%p.d%}</text></para>", params);
		assertEquals("1.50|2024/02/01", text(d));
	}

	@Test
	public void countWhileFieldAndSwitchBlocks() throws Exception {
		Map params = new HashMap();
		params.put("k", "b");
		// for with to='2' runs for 1 and 2, and while stops once w.i reaches 3. field walks the
		// columns of the query, giving position, count and upper-case name. switch keeps only the
		// rect named like the item, so b shows and z matches nothing.
		Document d = run(CONN, "<for name='f' to='2'>" + para("for {%f.i%}") + "</for>"
				+ "<while name='w' condition='w.i &lt; 3'>" + para("while {%w.i%}") + "</while>"
				+ "<field name='fl' conn='h2' sql='select region, qty from sale'>" + para("{%fl.i%}/{%fl.n%} {%fl.name%}") + "</field>"
				+ "<switch item='{%p.k%}'><rect name='a'>" + para("case a") + "</rect><rect name='b'>" + para("case b")
				+ "</rect></switch><switch item='z'><rect name='a'>" + para("no match") + "</rect></switch>", params);
		assertEquals("for 1|for 2|while 1|while 2|1/3 REGION|2/3 QTY|case b", text(d));
	}

	@Test
	public void tableRowRepeatsPerRowOfItsBoundCell() throws Exception {
		// The second row is bound to the query through cell c, so it repeats once per result row.
		// rowHeights grows from 20,24 to 20,24,24,24, and the third data row lands on row 3. The
		// cell beside it reads c.QTY of the same row.
		Document d = run(CONN, "<table colWidths='60,60' rowHeights='20,24'><cell>" + para("Product") + "</cell><cell col='1'>"
				+ para("Qty") + "</cell><cell name='c' row='1' conn='h2' sql='select * from sale order by qty'>"
				+ para("{%c.i%} {%v('c','PRODUCT')%}") + "</cell><cell row='1' col='1'>" + para("{%c.QTY%}") + "</cell></table>");
		assertEquals("Product|Qty|1 pen|3|2 ink|4|3 pen|5", text(d));
		assertEquals("20,24,24,24", d.valueOf("//table/@rowHeights"));
		assertEquals("3", d.valueOf("//cell[.//text='5']/@row"));
	}

	/** 扩展方向 横向 (direction 'h') repeats the bound cell's column instead of its row. */
	@Test
	public void tableColumnRepeatsForHorizontalCell() throws Exception {
		// Direction h repeats column 0 once per row of the query, so the last value, 5, ends in
		// column 2.
		Document d = run(CONN, "<table colWidths='60' rowHeights='20'><cell name='c' conn='h2' direction='h'"
				+ " sql='select * from sale order by qty'>" + para("{%c.QTY%}") + "</cell></table>");
		assertEquals("3|4|5", text(d));
		assertEquals("2", d.valueOf("//cell[.//text='5']/@col"));
	}

	@Test
	public void extensionElementFromShippedConfig() throws Exception {
		// xname='tick' is resolved through the configuration shipped with the library, giving the
		// EleTick class with its to attribute set to 100.
		com.obdatix.doc.XDoc res = new XDoc("<xdoc><body><xele name='tk' xname='tick'/></body></xdoc>").run().getDoc();
		com.obdatix.doc.ExtEleElement tick = (com.obdatix.doc.ExtEleElement) res.getElement("tk");
		assertEquals("com.obdatix.doc.EleTick", tick.getExtEle().getClass().getName());
		assertEquals("100", tick.getAttribute("to"));
	}

	@Test
	public void groupTableAndCrossTable() throws Exception {
		// Grouping by region gives east with 2 rows and west with 1; the inner list reads each
		// group's rows through v('g','rows'). The cross table puts regions down, products across
		// and qty inside, and its text comes first in the output.
		Document d = run(CONN, "<group name='g' groupItems='region' conn='h2' sql='select * from sale order by region'>"
				+ para("{%g.region%} {%g.n%}") + "<list name='r' sql=\"from v('g', 'rows')\">" + para("{%r.product%}")
				+ "</list></group>"
				+ "<para><crosstable name='c' leftGroupItems='region' topGroupItems='product' statItems='qty' conn='h2'"
				+ " sql='select * from sale order by region'/></para>");
		assertEquals("pen|ink|east|3|4|west|5|east 2|pen|ink|west 1|pen", text(d));
		assertEquals("9", d.valueOf("count(//para/rect[@name='c_1']/rect)"));
	}

	@Test
	public void chartAndQrCodeRenderToImages() throws Exception {
		Map params = new HashMap();
		params.put("code", "XD-42");
		// Parsed straight into the library's document type so the rendered controls can be fetched
		// by name and drawn as images.
		com.obdatix.doc.XDoc src = XmlWriter.parse("<xdoc>" + CONN + "<body>"
				+ "<chart name='ch' width='300' height='200' type='bar' conn='h2' sql='select product, qty from sale'/>"
				+ "<barcode name='qr' width='120' height='120' type='QRCode' value='{%p.code%}'/></body></xdoc>");
		com.obdatix.doc.XDoc res = new XDoc(src).run(params).getDoc();
		BufferedImage chart = Control.toImage((Control) res.getElement("ch"));
		// More than 1000 strongly coloured pixels shows that bars were drawn.
		assertTrue(colouredPixels(chart) > 1000);
		BufferedImage qr = Control.toImage((Control) res.getElement("qr"));
		// Pads the code with a 20-pixel white border, the quiet zone a QR reader needs to find it.
		// The decoded text must equal the code parameter.
		BufferedImage white = new BufferedImage(qr.getWidth() + 40, qr.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, white.getWidth(), white.getHeight());
		white.getGraphics().drawImage(qr, 20, 20, null);
		int[] px = white.getRGB(0, 0, white.getWidth(), white.getHeight(), null, 0, white.getWidth());
		assertEquals("XD-42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(white.getWidth(), white.getHeight(), px)))).getText());
	}

	/** Pixels of a strong colour (the bars; title, axes and frame are grey). */
	private static int colouredPixels(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int p = img.getRGB(x, y);
				int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
				// A pixel counts when its largest and smallest channels differ by more than 80. A
				// grey such as 128,128,128 differs by 0, while red at 255,0,0 differs by 255.
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 80) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void xmlDataSourceWithXsAndXv() throws Exception {
		// xv with an absolute path reads from the document root. Inside the list, x.n, xv('./n')
		// and xv() each give the current row's n, so every row prints it three times.
		Document d = run("<xdata url=\"XML:&lt;r title='T'&gt;&lt;row&gt;&lt;n&gt;a&lt;/n&gt;&lt;/row&gt;"
				+ "&lt;row&gt;&lt;n&gt;b&lt;/n&gt;&lt;/row&gt;&lt;/r&gt;\"/>",
				para("{%xv('/r/@title')%}") + "<list name='x' sql=\"from xs('/r/row')\">"
						+ para("{%x.n%}{%xv('./n')%}{%xv()%}") + "</list>");
		assertEquals("T|aaa|bbb", text(d));
	}

	@Test
	public void jsonSource() throws Exception {
		// JSON data is read as XML under an xdata root, so the nested member is found at
		// /xdata/who/name.
		Document d = run("<xdata url='JSON:{\"who\":{\"name\":\"json\"}}'/>", para("{%xv('/xdata/who/name')%}"));
		assertEquals("json", text(d));
	}

	@Test
	public void sqlBshAndXdocSources() throws Exception {
		String rowset = "<rowsets><rowset name='ds' conn='h2' sql='select sum(qty) as s from sale'/></rowsets>";
		// The SQL: source queries the named rowset ds, whose sum of qty is 12, and exposes it as
		// row elements with the upper-case column S.
		assertEquals("12", text(run(CONN + rowset + "<xdata url=\"SQL:select * from s('ds')\"/>", para("{%xv('//row/S')%}"))));
		// The BSH: source evaluates an array whose items become row elements under xdata; the
		// second item is y.
		assertEquals("y", text(run("<xdata url='BSH:new String[] {&quot;x&quot;, &quot;y&quot;}'/>", para("{%xv('/xdata/row[2]')%}"))));
		java.io.File f = java.io.File.createTempFile("sub", ".xdoc");
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		out.write("<xdoc><params><param name='who' value='sub'/></params></xdoc>".getBytes("UTF-8"));
		out.close();
		// An XDOC: source loads another template file as XML data, here to read its param value.
		assertEquals("sub", text(run("<xdata url='XDOC:xdoc," + f.getPath() + "'/>", para("{%xv('//param/@value')%}"))));
	}

	@Test
	public void subDocumentAndFormInput() throws Exception {
		java.io.File f = java.io.File.createTempFile("sub", ".xdoc");
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		out.write("<xdoc><body><para><text>sub {%p.who%}</text></para></body></xdoc>".getBytes("UTF-8"));
		out.close();
		Map params = new HashMap();
		params.put("name", "Ann");
		// cdoc runs the file as a sub-document, passing who from p.name. The input element takes
		// its value from the same-named parameter in place of its default x.
		Document d = run("", "<cdoc src='" + f.getPath() + "' param='who={%p.name%}'/><input name='name' value='x'/>", params);
		assertEquals("sub Ann", text(d));
		assertEquals("Ann", d.valueOf("//input/@value"));
	}

	@Test
	public void inlineSubDocumentIsSavedAndReadBack() throws Exception {
		XDoc doc = new XDoc("<xdoc><body><cdoc name='sub'/></body></xdoc>");
		((EmbedDocShape) doc.getDoc().getElement("sub")).embeddedDoc = XmlWriter.parse("<xdoc><body>" + para("inner") + "</body></xdoc>");
		XDoc saved = new XDoc(doc.toXml());
		assertEquals("inner", text(DocumentHelper.parseText(saved.run(new HashMap()).toXml())));
		java.io.ByteArrayOutputStream txt = new java.io.ByteArrayOutputStream();
		XDocIO.write(saved, txt, "txt");
		assertEquals("inner", txt.toString("UTF-8").trim());
	}

	@Test
	public void tableOfContentsFromHeadings() throws Exception {
		// hs() yields each heading's number as inx and its text as txt. The list placed before the
		// headings still receives both of them.
		Document d = run("", "<list name='h' sql='from hs()'>" + para("{%h.inx%} {%h.txt%}") + "</list>"
				+ "<para heading='1'><text>Intro</text></para><para heading='1'><text>End</text></para>");
		assertEquals("Intro|End|1 Intro|2 End", text(d));
	}

	/** {%$p.v=expr%} sets the parameter to the whole expression, here one holding "=". */
	@Test
	public void assignmentOfAnExpressionWithEquals() throws Exception {
		Document d = run("<params><param name='v' value='x'/></params>",
				para("{%$p.v=case when 1=1 then 'y' else 'n' end%}[{%p.v%}]"));
		assertEquals("[y]", text(d));
	}

	/** A table of contents right after another in the same box is filled too. */
	@Test
	public void twoTablesOfContentsInOneBox() throws Exception {
		// Each list reads hs() independently, so the single heading appears once per list.
		Document d = run("", "<rect name='r'><list name='h' sql='from hs()'>" + para("{%h.inx%} {%h.txt%}") + "</list>"
				+ "<list name='g' sql='from hs()'>" + para("{%g.txt%}") + "</list></rect>"
				+ "<para heading='1'><text>Intro</text></para>");
		assertEquals("Intro|1 Intro|Intro", text(d));
	}

	/** The POJO data source of pojoSource. */
	public static class Data {
		/**
		 * Reached through the POJO: prefix followed by this class name. It is given the run
		 * parameters, and the map it returns is read as children of xdata.
		 */
		public static Object getXData(Map params) {
			Map m = new HashMap();
			m.put("greeting", "hi " + params.get("who"));
			return m;
		}
	}

	@Test
	public void pojoSource() throws Exception {
		Map params = new HashMap();
		params.put("who", "bob");
		Document d = run("<xdata url='POJO:" + Data.class.getName() + "'/>", para("{%xv('/xdata/greeting')%}"), params);
		assertEquals("hi bob", text(d));
	}
}
