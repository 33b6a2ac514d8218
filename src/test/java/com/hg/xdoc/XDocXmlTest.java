package com.hg.xdoc;

import static org.junit.Assert.assertEquals;

import com.obdatix.doc.XmlWriterTest;

import org.junit.Test;

public class XDocXmlTest {
	/** The public wrapper reads the XML, writes it back and reads that to the same tree. */
	@Test
	public void readsAndWritesThroughThePublicApi() throws Exception {
		XDoc doc = new XDoc(XmlWriterTest.XML);
		assertEquals("Report", doc.getName());
		doc.setScale(1.5);
		assertEquals(1.5, doc.getDoc().scale, 0);
		assertEquals("xdoc", doc.toDocument().getDocumentElement().getNodeName());
		String xml = doc.toXml();
		XDoc again = new XDoc(xml);
		assertEquals(XmlWriterTest.tree(doc.getDoc()), XmlWriterTest.tree(again.getDoc()));
		assertEquals(xml, again.toXml());
	}
}
