/*
 * Tests the desktop DocClient against an embedded Jetty server that serves XDocServlet under /xdoc
 * on a loopback port. Each test starts a server and logs the client in with an empty user and
 * password. It then prepares content through the client's connection (a folder or an upload) and
 * drives the tree or buttons on the event thread. Finally it reads server state back through the
 * same connection. server.stop runs in finally, so a failed assertion still releases the port.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.hg.doc.explorer.DocTreeNode;
import com.hg.xdoc.XDocServlet;
import com.talvezo.util.SysMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Opens the desktop client's frame, connects it to a loopback document server and checks that
 * the server's folder shows in its tree.
 */
public class DocClientTest {
	/** A document server on a free loopback port. */
	private static Server startServer() throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		// Port 0 lets the system pick a free port. url reads the real port back from the
		// connector, which is only known once start has bound it.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new XDocServlet()), "/xdoc/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	private static String url(Server server) {
		return "http://localhost:" + server.getConnectors()[0].getLocalPort() + "/xdoc";
	}

	@Test
	public void clientFrameListsTheServerFolders() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Points doc.userDir at a users path inside a fresh temporary directory, before the server
		// starts.
		SysMgr.setProperty("doc.userDir", new File(Files.createTempDirectory("docclient").toFile(), "users").getPath());
		Server server = startServer();
		try {
			String url = url(server);
			final DocClient[] client = new DocClient[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					DocClient.createFrame(true);
					// createFrame returns nothing, so the client is found among the visible frames
					// as the first content component of a JFrame. If several frames match, the
					// last one wins.
					for (Frame f : Frame.getFrames()) {
						if (f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof DocClient) {
							client[0] = (DocClient) ((JFrame) f).getContentPane().getComponent(0);
						}
					}
				}
			});
			assertTrue(((JFrame) SwingUtilities.getWindowAncestor(client[0])).getTitle().endsWith("8.3.5"));
			client[0].connection.login(url, "", "");
			client[0].connection.makeDir("reports");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Row 0 is the root. Reloading it fetches the folder just made on the server,
					// which then becomes the root's first child.
					client[0].tree.setSelectionRow(0);
					client[0].reloadSelected();
				}
			});
			DocTreeNode root = client[0].getSelectedNode();
			assertEquals("reports", root.getChildAt(0).toString());
			SwingUtilities.getWindowAncestor(client[0]).dispose();
		} finally {
			server.stop();
		}
	}

	/** 编辑 on a server document opens it in the designer; saving there stores it on the server. */
	@Test(timeout = 60000)
	public void editOpensAServerDocumentInTheDesignerAndSaveStoresItBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Server server = startServer();
		try {
			final DocClient client = new DocClient();
			client.connection.login(url(server), "", "");
			client.connection.upload(new ByteArrayInputStream(
					"<xdoc><body><para><text>Hello</text></para></body></xdoc>".getBytes("UTF-8")), "d.xdoc");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					client.tree.setSelectionRow(0);
					client.reloadSelected();
					((JTable) find(client, JTable.class, null)).setRowSelectionInterval(0, 0);
					((AbstractButton) find(client, AbstractButton.class, "编辑")).doClick();
					// The button click opened the selected document in the client's designer.
					// insertText puts "Bye " at the caret, and the downloaded copy must contain
					// "Bye Hello", which shows the save reached the server.
					client.designer.getCurrentPanel().insertText("Bye ");
					client.designer.saveDocument(false);
				}
			});
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			client.connection.download(stored, "d.xdoc");
			assertTrue(stored.toString("UTF-8").contains("Bye Hello"));
			SwingUtilities.getWindowAncestor(client.designer).dispose();
		} finally {
			server.stop();
		}
	}

	/** A local file dropped on the tree is uploaded into the folder the drop selects. */
	@Test(timeout = 60000)
	public void fileDroppedOnTheTreeIsUploadedToTheFolder() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SysMgr.setProperty("doc.userDir", new File(Files.createTempDirectory("docclient").toFile(), "users").getPath());
		Server server = startServer();
		try {
			final DocClient client = new DocClient();
			client.connection.login(url(server), "", "");
			client.connection.makeDir("drop");
			final File file = Files.createTempFile("dropped", ".txt").toFile();
			Files.write(file.toPath(), "hi".getBytes("UTF-8"));
			// Supplies what a drag of one desktop file supplies: the file-list flavor holding a
			// single file. isDataFlavorSupported accepts any flavor.
			final Transferable files = new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return true;
				}

				public Object getTransferData(DataFlavor flavor) {
					return Arrays.asList(file);
				}
			};
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					client.tree.setSelectionRow(0);
					client.reloadSelected();
					// After the root is reloaded, row 1 is its first child, the drop folder.
					// Selecting it makes that folder the import target.
					client.tree.setSelectionRow(1);
					client.tree.getTransferHandler().importData(client.tree, files);
				}
			});
			// listDocs returns one map per entry, and the NAME of the first entry in drop must
			// equal the uploaded file's name.
			assertEquals(file.getName(), ((Map) client.connection.listDocs("drop").get(0)).get("NAME"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Depth-first search for the first component of the given type. When tip is not null, the
	 * component's tooltip must also equal tip, and the match is cast to JComponent to read it.
	 * Returns null when nothing matches.
	 */
	private static Component find(Container c, Class type, String tip) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (tip == null || tip.equals(((JComponent) k).getToolTipText()))) {
				return k;
			}
			Component f = k instanceof Container ? find((Container) k, type, tip) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
