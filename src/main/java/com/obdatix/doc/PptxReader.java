/*
 * Unzips a pptx into a map of entries and builds a slide-view document from it. The paper takes
 * the slide size from the presentation part, or 720 by 540 when that part or its size is absent.
 * Slides are read as slide1.xml, slide2.xml and on until a number is missing, so a gap ends the
 * deck. Each slide's shape tree goes through addShapes, which uses paragraph for text shapes and
 * the slide's relationship map with resolve for pictures. Once all slides are read, the first
 * non-blank text line found becomes the title.
 */
package com.obdatix.doc;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;

import com.talvezo.util.XmlUtil;

/**
 * Reads a PowerPoint 2007+ file (pptx) into a slide-view document as PptImporter reads ppt: one
 * page-sized frame per slide holding its text boxes (paragraphs and runs) and pictures at their
 * places. Sizes are in points (EMU / 12700).
 */
public class PptxReader {
	/**
	 * EMUs per point: a 9144000 by 6858000 EMU slide gives 720 by 540 points; divisions truncate.
	 */
	private static final int EMU = 12700;

	public XDoc read(InputStream in) throws Exception {
		Map entries = DocUtil.readZip(in);
		XDoc doc = new XDoc();
		doc.metaMap.put("view", "slide");
		PageSetup ps = doc.getPaper();
		ps.width = 720;
		ps.height = 540;
		if (entries.containsKey("ppt/presentation.xml")) {
			Element sz = xml(entries, "ppt/presentation.xml").getRootElement().element("sldSz");
			if (sz != null) {
				ps.width = (int) (Long.parseLong(sz.attributeValue("cx")) / EMU);
				ps.height = (int) (Long.parseLong(sz.attributeValue("cy")) / EMU);
			}
		}
		ps.margin = 0;
		// Numbering starts at 1; the map lookup both tests and ends the loop.
		for (int i = 1; entries.containsKey("ppt/slides/slide" + i + ".xml"); i++) {
			String name = "ppt/slides/slide" + i + ".xml";
			Element2 frame = new Element2(doc);
			frame.lineColor = null;
			frame.width = ps.getPrintWidth();
			frame.height = ps.getPrintHeight();
			Paragraph2 p = new Paragraph2(doc);
			p.children.add(frame);
			doc.paraList.add(p);
			// A slide without a .rels part gets an empty map, so its pictures find no target and
			// are skipped.
			Map rels = rels(entries, "ppt/slides/_rels/slide" + i + ".xml.rels");
			Element tree = xml(entries, name).getRootElement().element("cSld").element("spTree");
			addShapes(doc, frame, tree, rels, entries);
		}
		// Both loops stop as soon as a title is set; for text "Intro\nAgenda" the title is
		// "Intro".
		for (int i = 0; i < doc.paraList.size() && doc.getMeta("title", "").length() == 0; i++) {
			Element2 frame = (Element2) ((Paragraph2) doc.paraList.get(i)).children.get(0);
			for (int j = 0; j < frame.children.size() && doc.getMeta("title", "").length() == 0; j++) {
				String text = ((Element2) frame.children.get(j)).getText().trim();
				if (text.length() > 0) {
					doc.metaMap.put("title", text.split("\n")[0]);
				}
			}
		}
		return doc;
	}

	private void addShapes(XDoc doc, Element2 frame, Element tree, Map rels, Map entries) throws Exception {
		for (Iterator it = tree.elementIterator(); it.hasNext();) {
			Element sp = (Element) it.next();
			// Groups are flattened: their children go straight into the slide frame, placed by
			// their own xfrm alone.
			if (sp.getName().equals("grpSp")) {
				addShapes(doc, frame, sp, rels, entries);
				continue;
			}
			Element2 el = null;
			// Text shapes carry one Paragraph2 per a:p; any other shape kind yields no element and
			// is skipped below.
			if (sp.getName().equals("sp") && sp.element("txBody") != null) {
				el = new Element2(doc);
				el.lineColor = null;
				for (Iterator ps = sp.element("txBody").elementIterator("p"); ps.hasNext();) {
					el.children.add(paragraph(doc, (Element) ps.next()));
				}
			} else if (sp.getName().equals("pic")) {
				// Picture chain: blip embed id, then relationship target, then entry bytes, then
				// decoded image; a null at any step drops the picture.
				Element blip = (Element) sp.selectSingleNode(".//*[local-name()='blip']");
				String target = blip == null ? null : (String) rels.get(blip.attributeValue("embed"));
				byte[] data = target == null ? null : (byte[]) entries.get(resolve("ppt/slides/", target));
				BufferedImage bim = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
				if (bim != null) {
					ImageElement img = new ImageElement(doc);
					img.lineColor = null;
					img.src = ImageUtil.encode(bim);
					el = img;
				}
			}
			if (el == null) {
				continue;
			}
			Element xfrm = (Element) sp.selectSingleNode("./*[local-name()='spPr']/*[local-name()='xfrm']");
			// Without a full off and ext pair the element keeps its default position and gets the
			// frame's width and a quarter of its height.
			if (xfrm != null && xfrm.element("off") != null && xfrm.element("ext") != null) {
				el.x = (int) (Long.parseLong(xfrm.element("off").attributeValue("x")) / EMU);
				el.y = (int) (Long.parseLong(xfrm.element("off").attributeValue("y")) / EMU);
				el.width = (int) (Long.parseLong(xfrm.element("ext").attributeValue("cx")) / EMU);
				el.height = (int) (Long.parseLong(xfrm.element("ext").attributeValue("cy")) / EMU);
			} else {
				el.width = frame.width;
				el.height = frame.height / 4;
			}
			frame.children.add(el);
		}
	}

	private Paragraph2 paragraph(XDoc doc, Element ap) {
		Paragraph2 p = new Paragraph2(doc);
		Element ppr = ap.element("pPr");
		if (ppr != null) {
			String algn = ppr.attributeValue("algn", "");
			// Only ctr, r and just map to an alignment; any other value, such as l, leaves align
			// empty.
			p.align = algn.equals("ctr") ? "center" : algn.equals("r") ? "right" : algn.equals("just") ? "justify" : "";
		}
		for (Iterator it = ap.elementIterator(); it.hasNext();) {
			Element r = (Element) it.next();
			if (r.getName().equals("br")) {
				// a line break inside the paragraph, as the docx reader reads <w:br/>
				p.textRun().setText("\n");
				continue;
			}
			// Only runs and fields carry text; pPr, endParaRPr and other children are skipped.
			if (!r.getName().equals("r") && !r.getName().equals("fld")) {
				continue;
			}
			TextElement t = p.textRun();
			t.setText(r.elementText("t") == null ? "" : r.elementText("t"));
			Element rpr = r.element("rPr");
			if (rpr != null) {
				// Bold and italic each count only when the attribute is exactly "1".
				int style = ("1".equals(rpr.attributeValue("b")) ? Font.BOLD : 0)
						| ("1".equals(rpr.attributeValue("i")) ? Font.ITALIC : 0);
				// sz is in hundredths of a point, so 2400 gives 24.0; without it the run keeps its
				// current font size.
				float size = rpr.attributeValue("sz") == null ? t.font.getSize2D()
						: Integer.parseInt(rpr.attributeValue("sz")) / 100f;
				t.font = t.font.deriveFont(style, size);
				// Any underline kind other than none sets a single underline.
				if (rpr.attributeValue("u") != null && !"none".equals(rpr.attributeValue("u"))) {
					t.underline = 1;
				}
			}
		}
		return p;
	}

	private static String resolve(String dir, String target) {
		String path = dir + target;
		// Folds each "/../" with the directory before it: "ppt/slides/" plus "../media/a.png"
		// gives "ppt/media/a.png".
		while (path.indexOf("/../") > 0) {
			int i = path.indexOf("/../");
			int j = path.lastIndexOf('/', i - 1);
			path = path.substring(0, j + 1) + path.substring(i + 4);
		}
		return path;
	}

	/** Relationship id to target of a .rels part (empty if absent). */
	private static Map rels(Map entries, String name) throws Exception {
		Map ret = new TreeMap();
		if (entries.containsKey(name)) {
			// Each child of the rels root maps its Id to its Target; a repeated Id keeps the last
			// one.
			List list = xml(entries, name).getRootElement().elements();
			for (int i = 0; i < list.size(); i++) {
				Element rel = (Element) list.get(i);
				ret.put(rel.attributeValue("Id"), rel.attributeValue("Target"));
			}
		}
		return ret;
	}

	private static Document xml(Map entries, String name) throws Exception {
		return XmlUtil.createSAXReader().read(new ByteArrayInputStream((byte[]) entries.get(name)));
	}
}
