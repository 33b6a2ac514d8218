/*
 * Writes a template that prints {%p.who%} into a docs folder under a fresh temporary path, and
 * points a DocCache at it with a sibling cache folder. resolveFile is asked to run the template in
 * xdoc format with who=cache. The returned file must parse to a first paragraph reading "hello
 * cache".
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;

/**
 * The server cache's run path runs the stored template with the request's parameters.
 */
public class DocCacheRunTest {
	@Test
	public void runCachesTheResultOfTheTemplate() throws Exception {
		// createTempFile reserves a unique name. Deleting the file frees that name for use as a
		// directory.
		File dir = File.createTempFile("doccache", "");
		dir.delete();
		new File(dir, "docs").mkdirs();
		File tpl = new File(dir, "docs/hello.xdoc");
		FileOutputStream out = new FileOutputStream(tpl);
		out.write("<xdoc><body><para><text>hello {%p.who%}</text></para></body></xdoc>".getBytes("UTF-8"));
		out.close();
		DocCache cache = new DocCache(dir.getPath() + "/docs", dir.getPath() + "/cache");
		HashMap args = new HashMap();
		args.put("_func", "run");
		args.put("_format", "xdoc");
		args.put("who", "cache");
		XDoc res = XmlWriter.parse(new FileInputStream(cache.resolveFile(tpl.getPath(), args)));
		assertEquals("hello cache", ((Paragraph2) res.paraList.get(0)).getText());
	}
}
