package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.hg.doc.explorer.DocTreeNode;
import com.hg.xdoc.XDocServlet;
import com.talvezo.util.SysMgr;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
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
	@Test
	public void clientFrameListsTheServerFolders() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SysMgr.setProperty("doc.userDir", new File(Files.createTempDirectory("docclient").toFile(), "users").getPath());
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new XDocServlet()), "/xdoc/*");
		server.setHandler(context);
		server.start();
		try {
			String url = "http://localhost:" + connector.getLocalPort() + "/xdoc";
			final DocClient[] client = new DocClient[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					DocClient.createFrame(true);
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
}
