/*
 * Tests UrlStream: a location may carry options after a comma, getFormat gives the lowercased
 * extension, openOutput creates missing folders before writing, and getBaseUrl gives the folder
 * part of a path or URL with a trailing slash.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class UrlStreamTest {

	@Test
	public void splitsOptionsAndGivesTheFormat() {
		UrlStream s = new UrlStream("data/a.CSV,GBK");
		assertEquals("data/a.CSV", s.location);
		assertEquals("GBK", s.getOptions());
		assertEquals("csv", s.getFormat());
		// The jpeg extension is reported as jpg.
		assertEquals("jpg", new UrlStream("c:\\img\\photo.jpeg").getFormat());
		// In an http URL the comma belongs to the query and is not an option separator. A path
		// whose only dot is in a folder name (x.v1) gives an empty format.
		UrlStream url = new UrlStream("http://h/x.v1/get?id=1,2");
		assertEquals("", url.getOptions());
		assertEquals("", url.getFormat());
		// The query and the fragment are ignored when the extension is read.
		assertEquals("xml", new UrlStream("http://h/a.xml?id=1#top").getFormat());
	}

	@Test
	public void writesThroughOpenOutputCreatingFolders() throws Exception {
		// nanoTime makes the folder name unique. The sub folder does not exist yet, so openOutput
		// has to create both levels.
		File dir = new File(System.getProperty("java.io.tmpdir"), "urlstream" + System.nanoTime());
		String path = new File(dir, "sub/out.txt").getPath();
		OutputStream out = new UrlStream(path).openOutput();
		out.write("abc".getBytes("UTF-8"));
		out.close();
		InputStream in = new UrlStream(path).openStream();
		assertEquals('a', in.read());
		in.close();
		// cleanup is expected to remove the whole folder tree, as the next assertion checks.
		ResourceExtractor.cleanup(dir.getPath());
		assertEquals(false, dir.exists());
	}

	@Test
	public void baseUrlIsTheFolderPart() {
		assertEquals("http://h/a/", UrlStream.getBaseUrl("http://h/a/b.xml?x=1"));
		// A host with no path still gets a trailing slash.
		assertEquals("http://h/", UrlStream.getBaseUrl("http://h"));
		assertEquals("${DBHOME}PUBLIC/", UrlStream.getBaseUrl("${DBHOME}PUBLIC"));
		// Backslashes become forward slashes and the file name is cut off.
		assertEquals("c:/d/", UrlStream.getBaseUrl("c:\\d\\f.xml"));
		assertEquals("", UrlStream.getBaseUrl(""));
	}
}
