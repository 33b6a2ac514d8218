/*
 * Reads an EPUB zip into one XDoc. The zip becomes a map of entry paths to bytes, and root finds
 * the package file in it. The package file's manifest maps ids to hrefs, and its metadata fills
 * the title and author. Each spine itemref is then resolved to chapter bytes, parsed as XHTML, and
 * its paragraphs are moved into the result. Each paragraph's images are resolved relative to the
 * chapter's folder and replaced by encoded image data.
 */
package com.obdatix.doc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads an EPUB book: the chapters of the spine (XHTML, read by HtmlReader) one after another,
 * each from a new page, with their images embedded and the book title as meta title.
 */
public class EpubReader {

	public XDoc read(InputStream in) throws Exception {
		Map entries = DocUtil.readZip(in);
		String opfPath = root(entries);
		Document opf = xml(entries, opfPath);
		// Manifest hrefs are relative to the package file's folder. For "OEBPS/content.opf", dir
		// is "OEBPS/", and for a root-level file it is "".
		String dir = opfPath.indexOf('/') >= 0 ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

		XDoc doc = new XDoc();
		Map hrefs = new HashMap();
		for (Iterator it = opf.getRootElement().elementIterator(); it.hasNext();) {
			Element sec = (Element) it.next();
			if (sec.getName().equals("manifest")) {
				for (Iterator i2 = sec.elements().iterator(); i2.hasNext();) {
					Element item = (Element) i2.next();
					hrefs.put(item.attributeValue("id"), item.attributeValue("href"));
				}
			} else if (sec.getName().equals("metadata")) {
				for (Iterator i2 = sec.elements().iterator(); i2.hasNext();) {
					Element m = (Element) i2.next();
					if (m.getName().equals("title") || m.getName().equals("creator")) {
						// A later title or creator overwrites an earlier one, and creator is
						// stored under "author".
						doc.metaMap.put(m.getName().equals("title") ? "title" : "author", m.getTextTrim());
					}
				}
			}
		}
		Element spine = opf.getRootElement().element("spine");
		// Without a spine, the result holds only metadata.
		List refs = spine == null ? new java.util.ArrayList() : spine.elements("itemref");
		for (int i = 0; i < refs.size(); i++) {
			String href = (String) hrefs.get(((Element) refs.get(i)).attributeValue("idref"));
			byte[] data = href == null ? null : (byte[]) entries.get(dir + href);
			// Itemrefs whose idref is not in the manifest, or whose file is not in the zip, are
			// skipped silently.
			if (data == null) {
				continue;
			}
			XDoc chapter = HtmlReader.read(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
			// Chapter images resolve against the chapter's own folder. "OEBPS/text/ch1.xhtml"
			// gives "OEBPS/text/".
			String chapterDir = (dir + href).indexOf('/') >= 0 ? (dir + href).substring(0,
					(dir + href).lastIndexOf('/') + 1) : "";
			for (int j = 0; j < chapter.paraList.size(); j++) {
				Paragraph2 p = (Paragraph2) chapter.paraList.get(j);
				// When a chapter's first paragraph arrives and earlier chapters exist, the
				// previous last paragraph gets a page break. The first chapter therefore gets
				// none.
				if (j == 0 && doc.paraList.size() > 0) {
					((Paragraph2) doc.paraList.get(doc.paraList.size() - 1)).pageBreak = true;
				}
				p.setDoc(doc);
				embedImages(p, entries, chapterDir);
				doc.paraList.add(p);
			}
		}
		return doc;
	}

	private void embedImages(Paragraph2 p, Map entries, String dir) throws Exception {
		for (int k = 0; k < p.children.size(); k++) {
			if (p.children.get(k) instanceof ImageElement) {
				ImageElement img = (ImageElement) p.children.get(k);
				// For example, "OEBPS/text/" plus "../img/a.png" normalizes to "OEBPS/img/a.png".
				byte[] data = (byte[]) entries.get(normalize(dir + img.src));
				if (data != null) {
					BufferedImage bim = ImageIO.read(new ByteArrayInputStream(data));
					// ImageIO returns null for data it cannot decode. Such images keep their
					// original src and size.
					if (bim != null) {
						img.src = ImageUtil.encode(bim);
						img.width = bim.getWidth();
						img.height = bim.getHeight();
					}
				}
			}
		}
	}

	private static String normalize(String path) {
		java.util.LinkedList parts = new java.util.LinkedList();
		String[] ss = path.split("/");
		for (int i = 0; i < ss.length; i++) {
			// A ".." above the root is dropped rather than failing. Empty and "." segments are
			// skipped, so doubled or leading slashes vanish.
			if (ss[i].equals("..")) {
				if (!parts.isEmpty()) {
					parts.removeLast();
				}
			} else if (ss[i].length() > 0 && !ss[i].equals(".")) {
				parts.add(ss[i]);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator it = parts.iterator(); it.hasNext();) {
			sb.append(sb.length() > 0 ? "/" : "").append(it.next());
		}
		return sb.toString();
	}

	/** The package (OPF) path named by META-INF/container.xml, else the first .opf entry. */
	private static String root(Map entries) throws Exception {
		if (entries.containsKey("META-INF/container.xml")) {
			// Matching on local-name ignores the container's XML namespace.
			Element rf = (Element) xml(entries, "META-INF/container.xml").getRootElement().selectSingleNode(
					"//*[local-name()='rootfile']");
			if (rf != null) {
				return rf.attributeValue("full-path");
			}
		}
		// Fallback when container.xml is absent or names no rootfile: the first key ending in
		// ".opf" that the map's iterator yields.
		for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (name.endsWith(".opf")) {
				return name;
			}
		}
		throw new Exception("EPUB文件缺少OPF");
	}

	private static Document xml(Map entries, String name) throws Exception {
		SAXReader reader = new SAXReader();
		// Every external entity, such as a DTD, resolves to empty input, so nothing is fetched
		// during parsing.
		reader.setEntityResolver(new org.xml.sax.EntityResolver() {
			public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
				return new org.xml.sax.InputSource(new java.io.StringReader(""));
			}
		});
		return reader.read(new ByteArrayInputStream((byte[]) entries.get(name)));
	}
}
