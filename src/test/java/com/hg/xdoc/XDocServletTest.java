/*
 * Runs the document and data servlets in an embedded Jetty on a free loopback port, once for the
 * whole class, with the user folder in a fresh temporary directory. One client logs in, makes a
 * folder, uploads, lists and reads parameters, while the package's own XDocClient runs the stored
 * template. Other cases speak the query-string protocol by hand, replaying the session cookie.
 * They also check that a bad password and paths leaving the user folder are refused, and read the
 * data servlet's XML answers, including its error form.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvezo.util.SysMgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts XDocServlet (at /xdoc/*, the client's default URL form) and XDataServlet in a loopback
 * Jetty and talks to them through the client API and plain GETs.
 */
public class XDocServletTest {
	/**
	 * One parameter, who, with caption Name and default x; a run prints Hello followed by its
	 * value.
	 */
	private static final String TEMPLATE = "<xdoc><params><param name='who' label='Name' value='x'/></params>"
			+ "<body><para><text>Hello {%p.who%}</text></para></body></xdoc>";

	/** The XData the XDataServlet serves. */
	public static class Demo implements XData {
		/**
		 * Becomes the root element of the model answer, read below as /demo/id.
		 */
		public String getName() {
			return "demo";
		}

		public List object() {
			return Arrays.asList("a", "b");
		}

		/**
		 * Echoes the requested name back as id so the test can see that _id reached it.
		 */
		public Map model(String name, Map params) {
			Map m = new HashMap();
			m.put("id", name);
			return m;
		}

		/**
		 * Always throws, so the servlet's error answer can be checked; the message reappears in
		 * /response/error.
		 */
		public List data(String name, Map params) {
			throw new IllegalStateException("no data " + name);
		}
	}

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		File tmp = Files.createTempDirectory("xdocserver").toFile();
		// Users' documents go under a new temp folder, so each run starts with none stored.
		SysMgr.setProperty("doc.userDir", new File(tmp, "users").getPath());
		server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		// Port 0 lets the system pick a free port, which getLocalPort reports once the server has
		// started.
		connector.setPort(0);
		server.addConnector(connector);
		// The data servlet's XData class is given by name through this property, set before the
		// server starts.
		SysMgr.setProperty("doc.xdata", Demo.class.getName());
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// Reaches both <url>/xdoc (reg) and <url>/xdoc/xdoc (the other functions).
		context.addServlet(new ServletHolder(new XDocServlet()), "/xdoc/*");
		context.addServlet(new ServletHolder(new XDataServlet()), "/xdata");
		server.setHandler(context);
		server.start();
		// The base both clients log in to; the data servlet sits beside it at /xdata.
		url = "http://localhost:" + connector.getLocalPort() + "/xdoc";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void uploadsListsAndRunsADocument() throws Exception {
		com.obdatix.doc.XDocClient client = new com.obdatix.doc.XDocClient();
		// Empty user name and password are accepted as a login.
		client.login(url, "", "");
		client.makeDir("t");
		client.upload(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), "t/hello.xdoc");
		List docs = client.listDocs("t");
		assertEquals("hello.xdoc", ((Map) docs.get(0)).get("NAME"));
		Map param = (Map) client.getParams("t/hello.xdoc").get(0);
		// The stored param's name, label and value come back as NAME, CAPTION and VALUE.
		assertEquals("who|Name|x", param.get("NAME") + "|" + param.get("CAPTION") + "|" + param.get("VALUE"));

		XDocClient api = new XDocClient(url);
		Map params = new HashMap();
		params.put("who", "World");
		InputStream in = api.run("t/hello.xdoc", params, "xdoc");
		Document result = new SAXReader().read(in);
		assertEquals("Hello World", result.valueOf("//text"));
		api.close();
		client.logout();
	}

	@Test
	public void convertsAStoredDocumentAndAnswersEnv() throws Exception {
		com.obdatix.doc.XDocClient client = new com.obdatix.doc.XDocClient();
		client.login(url, "", "");
		client.upload(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), "to.xdoc");
		// Server and test share one JVM, so the environment reported back matches this process's
		// java.version.
		assertEquals(System.getProperty("java.version"), client.getEnv().getProperty("java.version"));
		client.logout();
		// A raw open request with empty credentials starts a session; its Set-Cookie header is
		// sent with the next request.
		HttpURLConnection open = (HttpURLConnection) new URL(url + "/xdoc?_func=open&_username=&_userpass=")
				.openConnection();
		String cookie = open.getHeaderField("Set-Cookie");
		// read to its end, as the client does: the one licensed request slot is free again only then
		new Scanner(open.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// _dir names the stored file and _format the target type, here plain text.
		HttpURLConnection to = (HttpURLConnection) new URL(url + "/xdoc?_func=to&_dir=to.xdoc&_format=txt")
				.openConnection();
		to.addRequestProperty("Cookie", cookie);
		// converted, not run: the parameter stays unfilled
		String text = new Scanner(to.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(text, text.contains("Hello {%p.who%}"));
	}

	@Test
	public void refusesWrongPasswordAndPathsOutsideTheUserFolder() throws Exception {
		com.obdatix.doc.XDocClient client = new com.obdatix.doc.XDocClient();
		try {
			client.login(url, "admin", "wrong");
			fail("wrong password accepted");
		} catch (Exception e) {
			// A failed login raises an exception carrying the server's message text.
			assertEquals("用户名或口令错误", e.getMessage());
		}
		client.login(url, "", "");
		// Each path leaves the user's own area: a parent step, another user's folder marked with
		// @, and a name starting with a dot. Every listing must fail with a non-empty message.
		String[] bad = { "../x", "@nobody/a", ".cfg" };
		for (int i = 0; i < bad.length; i++) {
			try {
				client.listDocs(bad[i]);
				fail(bad[i] + " listed");
			} catch (Exception e) {
				assertTrue(bad[i], e.getMessage().length() > 0);
			}
		}
		client.logout();
	}

	@Test
	public void xdataServiceAnswersModelAndErrors() throws Exception {
		// Cuts the trailing /xdoc from url to reach the data servlet mounted at /xdata.
		String base = url.substring(0, url.lastIndexOf('/')) + "/xdata?_func=";
		Document model = new SAXReader().read(new URL(base + "model&_id=m1").openStream());
		assertEquals("m1", model.valueOf("/demo/id"));
		// data throws, and the servlet still answers with XML whose response/error holds the
		// exception message.
		Document error = new SAXReader().read(new URL(base + "data&_id=d").openStream());
		assertEquals("no data d", error.valueOf("/response/error"));
	}
}
