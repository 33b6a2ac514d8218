package com.obdatix.doc;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads back a jar or jpd written by DocExporter2: the document source (its XML) that it keeps in
 * the entry source.xml.
 */
public class PaintHelper {

	public static XDoc readJar(InputStream in) throws Exception {
		ZipInputStream zis = new ZipInputStream(in);
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			if (e.getName().equals("source.xml")) {
				return XmlWriter.parse(zis);
			}
		}
		throw new Exception("JPD文件中没有文档源");
	}
}
