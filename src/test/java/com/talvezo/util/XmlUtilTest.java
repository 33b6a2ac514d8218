/*
 * Tests XmlUtil.fromObj, which turns a map, an array or XML text into a dom4j document, and
 * attEncode and attDecode, which put a value on one line and take it back.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.junit.Test;

public class XmlUtilTest {

	@Test
	public void mapBecomesElementsUnderTheRoot() {
		Map row = new LinkedHashMap();
		row.put("name", "a<b");
		// A list value repeats its key's element once for each item.
		row.put("tag", Arrays.asList("x", "y"));
		// "1st key" is not a valid element name: the leading digit and the blank each become '_',
		// giving _st_key.
		row.put("1st key", Integer.valueOf(3));
		Document doc = XmlUtil.fromObj(row, "data");
		assertEquals("<data><name>a&lt;b</name><tag>x</tag><tag>y</tag><_st_key>3</_st_key></data>",
				doc.getRootElement().asXML());
		// Without a root name the root is xdata, and array items become row elements.
		assertEquals("<xdata><row>1</row><row>2</row></xdata>",
				XmlUtil.fromObj(new int[] { 1, 2 }).getRootElement().asXML());
		assertEquals("r", XmlUtil.fromObj("<r><c/></r>").getRootElement().getName());
	}

	@Test
	public void attEncodeKeepsOneLineAndDecodesBack() {
		// The value mixes real line breaks with a literal backslash-n and a trailing backslash, so
		// decoding has to tell an encoded break from text that already looks like one.
		String v = "a=1\nb\\n\r\\";
		String enc = XmlUtil.attEncode(v);
		assertTrue(enc.indexOf('\n') < 0 && enc.indexOf('\r') < 0);
		assertEquals(v, XmlUtil.attDecode(enc));
		// A backslash followed by a letter that is not an escape is kept as it is.
		assertEquals("c:\\dir", XmlUtil.attDecode("c:\\dir"));
	}
}
