package com.talvezo.util;

import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.junit.Test;

public class JsonUtilTest {

	@Test
	public void objectsAndArraysBecomeXdataElements() throws Exception {
		Document doc = JsonUtil.toDocument(" {\"a\":{\"b\":[1,2]}} ");
		assertEquals("<xdata><a><b>1</b><b>2</b></a></xdata>", doc.getRootElement().asXML());
		// A top-level array has no key, so each of its objects becomes a row element.
		assertEquals("<xdata><row><k>v</k></row></xdata>",
				JsonUtil.toDocument("[{\"k\":\"v\"}]").getRootElement().asXML());
	}

	@Test(expected = HgException.class)
	public void badJsonThrows() throws Exception {
		JsonUtil.toDocument("{\"a\":");
	}
}
