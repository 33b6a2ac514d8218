/*
 * Drives the database manager's Swing classes end to end: the connection tree read from a saved
 * connection file, a connection node connecting and listing its contents, a batch edit in
 * RecordDialog, the HTML table editor's XPath picker, and SQL highlighting while typing. The first
 * two tests point java.io.tmpdir at the temporary folder before opening the manager, and put the
 * old value back in finally. GUI work runs inside invokeAndWait, and a polling timer disposes the
 * modal dialogs that some steps open, so that those calls return.
 */
package com.hg.mgr;

import static org.junit.Assert.assertEquals;

import com.hg.data.ColumnDef;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.DataStore;
import com.hg.swing.DbConnection;
import com.talvezo.util.HgException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the database manager window; needs a display (e.g. Xvfb), and is skipped without one.
 */
public class VDBMgrTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void needsDisplay() {
		// Assume turns a headless run into a skipped test rather than a failure, since every test
		// here builds Swing windows or components.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/** Saves a connection in the connection file of the temporary folder; gives the file's columns. */
	private ArrayList saveConnection(HashMap saved) throws Exception {
		ArrayList columns = new ArrayList();
		String[] names = { "NAME", "TYPE", "USER", "PASSWORD", "HOST", "PORT", "INST", "CERT" };
		for (int i = 0; i < names.length; i++) {
			columns.add(new ColumnDef(names[i]));
		}
		// The file is written into the temporary folder, the same directory the tests then give as
		// java.io.tmpdir before the manager is created.
		new DataStore("conn", null, folder.getRoot().getPath() + File.separator + "hgconn.xml", columns)
				.insert(null, saved);
		return columns;
	}

	@Test
	public void startsListsSavedConnectionsAndConnectsToTheServerStandIn() throws Exception {
		// The old tmpdir is kept so that finally can restore it; otherwise the rest of the JVM
		// would go on using a folder JUnit deletes after the test.
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		try {
			HashMap saved = new HashMap();
			saved.put("NAME", "demo");
			saved.put("TYPE", "NET");
			ArrayList columns = saveConnection(saved);

			// One-element arrays and a final list carry the frame and the listed names out of the
			// anonymous Runnable, which can only capture final locals.
			final VDBMgr[] frame = new VDBMgr[1];
			final ArrayList listed = new ArrayList();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new VDBMgr();
					frame[0].setVisible(true);
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) frame[0].tree.getModel().getRoot();
					ExplorerNode conns = (ExplorerNode) root.getChildAt(0);
					frame[0].tree.expandPath(new TreePath(new Object[] { root, conns }));
					for (int i = 0; i < conns.getChildCount(); i++) {
						listed.add(conns.getChildAt(i).toString());
					}
					frame[0].dispose();
				}
			});
			// The saved demo row comes first, followed by a $RAM entry that the manager lists even
			// though the file holds only demo.
			assertEquals("[demo, $RAM]", listed.toString());

			Row ram = new Row(columns);
			ram.set("NAME", "$RAM");
			ram.set("TYPE", "LOC");
			ram.set("USER", "HG");
			ram.set("PASSWORD", "HG");
			ram.set("INST", "VDBMgrTest");
			// The frame has already been disposed but is still passed as the node's owner; connect
			// runs on the test thread, not inside invokeAndWait.
			ConnectionNode node = new ConnectionNode(frame[0], ram);
			node.connect();
			// the server's catalog answered: the full tree, not the reduced one
			assertEquals(16, node.getChildNodes().size());
			// A new RAM schema created through the node's connection2 must then appear beside
			// PUBLIC when SchemaPanel lists the schemas of that same connection.
			node.connection2.execute("create schema T16 type ram");
			ArrayList schemas = new SchemaPanel(frame[0], "RAM", node.connection2).getChildNodes();
			assertEquals("[PUBLIC, T16]", schemas.toString());
			node.disconnect();
		} finally {
			// Restored even when an assertion fails, so later tests see the original temporary
			// directory.
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	public void theTreeConnectsWithTheConnectionAsEditedInTheList() throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		try {
			HashMap saved = new HashMap();
			saved.put("NAME", "demo");
			saved.put("TYPE", "LOC");
			saved.put("INST", "EDITA");
			saveConnection(saved);
			final ConnectionNode[] node = new ConnectionNode[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					VDBMgr frame = new VDBMgr();
					frame.setVisible(true);
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) frame.tree.getModel().getRoot();
					ExplorerNode conns = (ExplorerNode) root.getChildAt(0);
					frame.tree.expandPath(new TreePath(new Object[] { root, conns }));
					frame.tree.setSelectionPath(new TreePath(new Object[] { root, conns }));
					ConnectionMgr list = (ConnectionMgr) conns.getUserObject();
					try {
						com.hg.data.RowSet rows = ((com.hg.swing.RowSetTableModel) list.table.getModel()).rowSet;
						// INST is changed from EDITA to EDITB only through the list's setValue,
						// never in the file, and the tree node fetched afterwards must still
						// connect with the edited value.
						list.setValue(rows.get(0), rows.fieldAt(rows.fieldIndex("INST")), "EDITB");
					} catch (HgException e) {
						throw new IllegalStateException(e);
					}
					node[0] = (ConnectionNode) ((ExplorerNode) conns.getChildAt(0)).getUserObject();
					frame.dispose();
				}
			});
			node[0].connect();
			// select database() answers with the name the session opened, so EDITB proves the edit
			// made in the list reached the node's connection.
			assertEquals("EDITB", cells(node[0].connection2.query("select database()")));
			node[0].disconnect();
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	public void batchEditSetsOnlyTheFilledColumnsOfTheMatchingRows() throws Exception {
		final DbConnection conn = new DbConnection(DriverManager.getConnection("jdbc:h2:mem:"));
		conn.execute("create table T(ID int, A varchar(10), B varchar(10))");
		conn.execute("insert into T values(1, 'a1', 'b1'), (2, 'a2', 'b2')");
		ArrayList fields = new ArrayList();
		fields.add(new Field("ID"));
		fields.add(new Field("A"));
		fields.add(new Field("B"));
		final RecordDialog dialog = new RecordDialog("", "T", fields, conn, true);
		// The where clause limits the change to the row with ID 2, and only A is given a value, so
		// B of that row must keep b2; the single quote in x'y must reach the table unchanged.
		dialog.whereClause = " where ID=2";
		dialog.setValue("A", "x'y");
		// the message shown on success is modal: close it once it is up
		Timer closer = dialogCloser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// executeCreate runs on the event thread; the closer timer also fires on that
				// thread while the modal message is up, and disposing the message lets this call
				// return.
				dialog.executeCreate();
			}
		});
		closer.stop();
		// Row 1 is untouched (a1 b1), and row 2 has A replaced while B is kept (x'y b2).
		assertEquals("a1 b1 x'y b2", cells(conn.query("select A, B from T order by ID")));
		conn.close();
	}

	@Test
	public void theHtmlTableEditorShowsThePageAsATreeAndATdItsXPath() throws Exception {
		FileWriter page = new FileWriter(folder.newFile("page.html"));
		// The page is not well-formed XML, since td, p and br are left unclosed and nbsp is an
		// HTML entity, yet the tree built from it must still hold a td.
		page.write("<html><body><table><tr><td>apple<td>3</table><p>Price&nbsp;list<br><p>May</body></html>");
		page.close();
		SchemaItem schema = new SchemaItem(null, "WEB", "HTML", null);
		// The schema description holds the folder path with a trailing separator, and the url
		// page.html is given relative to it.
		schema.description = folder.getRoot().getPath() + File.separator;
		final WebTableEditor editor = new WebTableEditor(schema, null);
		editor.setValue("url", "page.html");
		// the tree (or an error) is modal: close it once it is up, then pick a td in it
		Timer closer = dialogCloser();
		final String[] path = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					editor.showXmlTree();
				} catch (HgException e) {
					throw new IllegalStateException(e);
				}
				JTree tree = (JTree) find(XmlDomForm.getInstance(), JTree.class);
				// Rows are expanded one by one during the scan, so deeper nodes become visible
				// rows in turn; the loop stops at the first row whose label starts with td.
				for (int row = 0; row < tree.getRowCount() && path[0] == null; row++) {
					tree.expandRow(row);
					if (tree.getPathForRow(row).getLastPathComponent().toString().startsWith("td")) {
						tree.setSelectionRow(row);
						// Selecting the row fills the form's text field with that node's XPath,
						// which is read straight away.
						path[0] = ((JTextField) find(XmlDomForm.getInstance(), JTextField.class)).getText();
					}
				}
			}
		});
		closer.stop();
		// The path names each element from html down to td, with no position indexes, although the
		// source never closed the td.
		assertEquals("/html/body/table/tr/td", path[0]);
	}

	/** A started timer that closes every showing dialog, for the modal ones a step opens. */
	private static Timer dialogCloser() {
		// Every 100 ms the timer, firing on the event thread, disposes each showing JDialog;
		// callers must stop it once their step is over, or it keeps closing the dialogs of later
		// steps.
		Timer closer = new Timer(100, new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (windows[i] instanceof JDialog && windows[i].isShowing()) {
						windows[i].dispose();
					}
				}
			}
		});
		closer.start();
		return closer;
	}

	/**
	 * Depth-first search for the first component that is an instance of type; a match is returned
	 * before its own children are searched, and null means none was found.
	 */
	private static Component find(Container in, Class type) {
		for (int i = 0; i < in.getComponentCount(); i++) {
			Component c = in.getComponent(i);
			Component found = type.isInstance(c) ? c : c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void highlightKeepsTheCaseOfAStringBeingTyped() throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SqlEditorPane pane = new SqlEditorPane();
				pane.autoHighlight = true;
				String typed = "select 'ab c";
				for (int i = 0; i < typed.length(); i++) {
					// Characters are fed one at a time, as typing would, so with autoHighlight on
					// each partial text, including the one with the quote still open, goes through
					// the pane.
					pane.replaceSelection(typed.substring(i, i + 1));
				}
				text[0] = pane.getText();
			}
		});
		// The keyword is upper-cased, while ab c, inside a string that was never closed, keeps its
		// lower case.
		assertEquals("SELECT 'ab c", text[0]);
	}

	/**
	 * Joins every cell of every row, in row order, with single spaces and no row separator; an
	 * empty set gives the empty string.
	 */
	private static String cells(com.hg.data.RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) {
				sb.append(sb.length() > 0 ? " " : "").append(rs.getCellValue(i, j));
			}
		}
		return sb.toString();
	}
}
