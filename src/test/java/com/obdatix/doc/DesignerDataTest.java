/*
 * GUI tests drive the designer's data panel, connection dialog, result-set view and run mode. open
 * writes the XML to a temporary file and launches a DocEditor on the event thread. Any call that
 * opens a modal dialog is posted with later, which leaves the test thread free to find the dialog
 * with waitFor and then fill and confirm it inside invokeAndWait. Each test disposes the editor
 * windows it opened. All of them are skipped on a headless display.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The designer's data panel and run mode, driven as a user's clicks would. */
public class DesignerDataTest {
	/**
	 * Writes the XML to a temporary .xdoc file and opens it in a new designer on the event thread.
	 * The one-element array carries the editor out of the Runnable, because an anonymous class can
	 * only read final locals. The calling test is skipped when no display is present.
	 */
	private static DocEditor open(String xml) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = File.createTempFile("data", ".xdoc");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		final DocEditor[] editor = new DocEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = DocEditor.launch();
				editor[0].openDocument(f.getPath(), "");
			}
		});
		return editor[0];
	}

	/** The first showing window of a class (or holding a JOptionPane when cls is JOptionPane). */
	private static Object waitFor(Class cls) throws Exception {
		// Polls the open windows for about 10 seconds (100 tries at 100 ms) and returns null on
		// timeout. Callers turn that null into an assertNotNull failure.
		for (int i = 0; i < 100; i++) {
			Window[] ws = Window.getWindows();
			for (int k = 0; k < ws.length; k++) {
				if (ws[k].isShowing() && cls.isInstance(ws[k])) {
					return ws[k];
				}
				// A JOptionPane is a component, not a window. So for that class the method looks
				// for a showing JDialog whose first content component is the option pane, and it
				// returns the pane rather than the dialog.
				if (ws[k].isShowing() && cls == JOptionPane.class && ws[k] instanceof javax.swing.JDialog
						&& ((javax.swing.JDialog) ws[k]).getContentPane().getComponent(0) instanceof JOptionPane) {
					return ((javax.swing.JDialog) ws[k]).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * invokeAndWait on a call that opens a modal dialog would block the test thread until the
	 * dialog closed, and nothing could then confirm it. invokeLater returns at once instead.
	 */
	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Editing a connection's URL in its dialog keeps the connection's pool sizes. */
	@Test
	public void editingAConnectionKeepsItsPoolSizes() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The last two constructor arguments, 2 and 8, are the pool sizes. The expected string
		// checks that the URL changed while both sizes stayed the same.
		final com.talvezo.util.DbConnection conn = new com.talvezo.util.DbConnection("db", "org.h2.Driver", "jdbc:h2:mem:a", "sa", "", 2, 8);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ConnectionDialog dialog = new ConnectionDialog(null);
				// Non-modal, so showEdit returns inside the invokeAndWait instead of blocking the
				// event thread with a modal loop.
				dialog.setModal(false);
				dialog.connection = conn;
				dialog.showEdit();
				dialog.setValue("url", "jdbc:h2:mem:b");
				dialog.confirm();
				dialog.dispose();
			}
		});
		assertEquals("jdbc:h2:mem:b 2 8", conn.url + " " + conn.minConn + " " + conn.maxConn);
	}

	/** 查看结果集 shows the rows of an SQL text and closes the connection it opened for them. */
	@Test
	public void showingAResultSetClosesItsConnection() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its connections close. The
		// table created here therefore stays visible to the connection the editor opens.
		String url = "jdbc:h2:mem:rows;DB_CLOSE_DELAY=-1";
		java.sql.Connection c = java.sql.DriverManager.getConnection(url, "sa", "");
		c.createStatement().execute("create table t(a int)");
		final DocEditor editor = open("<xdoc><conns><conn name='h2' driver='org.h2.Driver' url='" + url
				+ "' user='sa' password=''/></conns><body><para><text>x</text></para></body></xdoc>");
		// done is set only once showResultSet returns. The loop below waits up to 5 seconds for
		// that before counting sessions, so the editor has finished with its connection.
		final boolean[] done = new boolean[1];
		later(new Runnable() {
			public void run() {
				editor.showResultSet("h2", "select * from t");
				done[0] = true;
			}
		});
		final com.hg.swing.RecordSetDialog d = (com.hg.swing.RecordSetDialog) waitFor(com.hg.swing.RecordSetDialog.class);
		assertNotNull(d);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.setVisible(false);
			}
		});
		for (int i = 0; i < 50 && !done[0]; i++) {
			Thread.sleep(100);
		}
		// H2 lists open sessions in information_schema.sessions. A count of 1 means only this
		// test's own connection c remains open.
		java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions");
		rs.next();
		assertEquals(1, rs.getInt(1));
		c.close();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 添加 on the data panel's selected category (参数) asks for the parameter and adds it. */
	@Test
	public void addsAParameterFromTheDataPanel() throws Exception {
		final DocEditor editor = open("<xdoc><body><para><text>x</text></para></body></xdoc>");
		later(new Runnable() {
			public void run() {
				((Action) editor.dataPanel.actions.get("add")).actionPerformed(new ActionEvent(editor, 0, "add"));
			}
		});
		final ParamDialog d = (ParamDialog) waitFor(ParamDialog.class);
		assertNotNull(d);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.setValue("name", "who");
				d.setValue("value", "Ann");
				d.confirm();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The document started with no parameters, so the first entry in params is the one
				// just added. saveDocument builds that model from the view.
				NamedValue p = (NamedValue) editor.getCurrentPanel().saveDocument().params.get(0);
				assertEquals("who=Ann", p.name + "=" + p.value);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** Run mode asks the parameter, runs the template with it and shows the result; bad SQL shows its error. */
	@Test
	public void runsWithTheParameterAndShowsSqlErrors() throws Exception {
		final DocEditor editor = open("<xdoc><params><param name='who' value='x'/></params>"
				+ "<body><para><text>Hello {%p.who%}</text></para></body></xdoc>");
		later(new Runnable() {
			public void run() {
				editor.showRunMode();
			}
		});
		final RunParamsDialog d = (RunParamsDialog) waitFor(RunParamsDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.setValue("who", "Bob");
				d.confirm();
			}
		});
		// The result frame is any showing JFrame other than the editor's own window. The search
		// polls for about 5 seconds.
		JFrame result = null;
		for (int i = 0; i < 50 && result == null; i++) {
			Window[] ws = Window.getWindows();
			for (int k = 0; k < ws.length; k++) {
				if (ws[k].isShowing() && ws[k] != SwingUtilities.getWindowAncestor(editor) && ws[k] instanceof JFrame) {
					result = (JFrame) ws[k];
				}
			}
			Thread.sleep(100);
		}
		assertNotNull(result);
		assertEquals(DocViewer.class, result.getContentPane().getComponent(0).getClass());
		// DocViewer's doc field is private, so reflection reads the shown XDoc to check that Bob
		// replaced the parameter.
		Field shown = DocViewer.class.getDeclaredField("doc");
		shown.setAccessible(true);
		assertTrue(XmlWriter.toXmlString((XDoc) shown.get(result.getContentPane().getComponent(0))).contains("Hello Bob"));
		result.dispose();
		// The list's SQL does not parse, so the run fails and the error must come up in a
		// JOptionPane.
		final DocEditor bad = open("<xdoc><body><list name='l' sql='selec x fro'><para><text>{%l.x%}</text></para></list></body></xdoc>");
		later(new Runnable() {
			public void run() {
				bad.showRunMode();
			}
		});
		JOptionPane error = (JOptionPane) waitFor(JOptionPane.class);
		assertNotNull(error);
		SwingUtilities.getWindowAncestor(error).dispose();
		SwingUtilities.getWindowAncestor(editor).dispose();
		SwingUtilities.getWindowAncestor(bad).dispose();
	}

	/** Renaming a parameter and a data set in the data panel renames their references in the text. */
	@Test
	public void renamesReferencesInTheText() throws Exception {
		// Some references here must be renamed: p.pold, p('pold'), s('dsold') and s.dsold. Others
		// must stay. p.pold2 only shares a prefix, and the bare words and the quoted 'pold' are
		// not references. The pold inside sum has no p qualifier, and p.dsold names a parameter,
		// not the data set.
		final DocEditor editor = open("<xdoc><params><param name='pold'/></params><rowsets><rowset name='dsold' sql='x'/></rowsets>"
				+ "<body><para><text>{%p.pold%} {%p('pold')%} {%count(s('dsold'))%} {%s.dsold%} {%p.pold2%} pold dsold {%sum(s('dsold'), pold)%} {%'pold'%} {%p.dsold%}</text></para></body></xdoc>");
		later(new Runnable() {
			public void run() {
				XDoc doc = editor.getCurrentPanel().document;
				// Both edits are posted in a single later call. The parameter dialog therefore
				// opens first, and the data-set chooser opens only after it is confirmed, which
				// matches the order of the waits.
				new DocCategoryNode(editor, doc, "params").editItem(doc.params.get(0));
				new DocCategoryNode(editor, doc, "rowsets").editItem(doc.rowSetMap.get("dsold"));
			}
		});
		final ParamDialog d = (ParamDialog) waitFor(ParamDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.setValue("name", "pnew");
				d.confirm();
			}
		});
		final DataSetChooser c = (DataSetChooser) waitFor(DataSetChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.setValue("title", "dsnew");
				c.confirm();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertEquals("{%p.pnew%} {%p('pnew')%} {%count(s('dsnew'))%} {%s.dsnew%} {%p.pold2%} pold dsold {%sum(s('dsnew'), pold)%} {%'pold'%} {%p.dsold%}", editor.getCurrentPanel().getPlainText());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}
}
