/*
 * Converts between the in-memory XDoc model and a DOCX package, which is a zip of WordprocessingML
 * parts. read2 unpacks the archive to a directory. If the package carries an xdoc.xml entry, read2
 * parses that. Otherwise it reads core properties, relationships, styles and numbering, then hands
 * document.xml to readBlocks, which builds paragraphs and tables and recurses into table cells.
 * write streams a zip containing xdoc.xml, copied template parts, core properties, a header part,
 * document.xml, its relationships and PNG media. While writing, one shared map carries the current
 * relationships document ("relsDoc"), the collected images ("imgs") and the relationship id
 * counter ("id") through every write helper.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.CharsetDetector;
import com.talvezo.util.ColorParser;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;
import com.talvezo.util.ResourceExtractor;
import com.talvezo.util.TextUtils;
import com.talvezo.util.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DocxConverter {

	/**
	 * Underline style names in code order: code n stands for entry n-1, so "double" is code 2 and
	 * "wave" is code 8, while code 0 means no underline. underlineIndex reads names into codes and
	 * writeRun turns codes back into names.
	 */
	final private static String[] UNDERLINE_STYLES={"single","double","thick","dotted","dash","dotDash","dotDotDash","wave"};
	/**
	 * Returns the model for a DOCX stream. The extraction directory is removed in the finally
	 * block on every path, including when an exception propagates to the caller.
	 */
	public XDoc read2(InputStream in) throws Exception {
		String dir=null;
		try {
			// Part names such as "xdoc.xml" are appended directly to the returned directory path,
			// so that path is used as a prefix ending in a separator.
			dir = ZipExtractor.extract(in);

			HashMap rels = new HashMap();

			// A package produced by write stores the whole model as xdoc.xml, so it is read back
			// from that entry and none of the WordprocessingML parts are interpreted.
			if(new File(dir + "xdoc.xml").exists()){
				InputStream xin=new FileInputStream(dir + "xdoc.xml");
				XDoc f2;
				try {
					f2=XmlWriter.parse(xin);
				} finally {
					xin.close();
				}
				ResourceExtractor.cleanup(dir);
				return f2;
			}

			XDoc doc = new XDoc();

			//------read meta--------
			Document dom=readXmlPart(dir + "docProps/core.xml");
			// Pairs of model meta key and core.xml element name, for example "author" taken from
			// the creator element.
			String[][] pairs={{"title","title"},
					{"author","creator"},
					{"description","description"},
					{"keywords","keywords"}
			};
			// When core.xml is absent, readXmlPart returns an empty root, so no element is found
			// and metaMap stays empty.
			Element root= dom.getRootElement();
			for(int i=0;i<pairs.length;i++){
				if(root.element(pairs[i][1])!=null){
					doc.metaMap.put(pairs[i][0],root.element(pairs[i][1]).getText());
				}
			}
			

			//---------read rels--------

			Document relsDoc = readXmlPart(dir + "word/_rels/document.xml.rels");
			// rels maps each relationship Id to its Target, which is relative to the word folder,
			// for example "rId5" to "media/image1.png". Hyperlinks and embedded images look up
			// their targets here.
			if(relsDoc!=null){
				List n = relsDoc.getRootElement().elements();
				for (int i = 0; i < n.size(); i++) {
					Element el = (Element) n.get(i);
					rels.put(el.attributeValue("Id"), el.attributeValue("Target"));
				}
			}

			//----------read style.xml-----------

			Document styleXml = readXmlPart(dir + "word/styles.xml");
			// styleMap is keyed "type:styleId", such as "paragraph:Heading1". Each value holds
			// fontName, bold, fontSize and heading entries, which readBlocks merges into the runs
			// of any paragraph that uses the style.
			HashMap styleMap = new HashMap();
			if (styleXml != null) {
				List styles = styleXml.selectNodes("//w:style");
				Map styleAttr;
				Element style, es;
				Iterator ii;
				for (int i = 0; i < styles.size(); i++) {
					style = (Element) styles.get(i);
					styleAttr = new HashMap();

					ii = style.elementIterator();
					while (ii.hasNext()) {
						es = (Element) ii.next();
						if (es.getName().equals("rPr")) {
							for (Iterator j = es.elementIterator(); j
							.hasNext();) {
								Element e = (Element) j.next();
								if (e.getName().equals("rFonts")) {
									// Only the eastAsia font attribute is kept. If that attribute
									// is absent, the entry holds null.
									styleAttr.put("fontName", e
											.attributeValue("eastAsia"));
								} else if (e.getName().equals("b"))
									styleAttr.put("bold", "true");
								else if (e.getName().equals("sz")) {
									// sz is in half-points and is divided by 1.5, so sz 24 becomes
									// "16.0". writeRun multiplies by 1.5 again, so a size survives
									// the round trip.
									styleAttr.put("fontSize", String
											.valueOf(NumberParser.parseDouble(e.attributeValue("val"))
													/ 1.5));
								}
							}
						} else if (es.getName().equals("name")) {
							// A style named "heading 2" stores heading "2", the text after the
							// 8-character prefix.
							if (es.attributeValue("val").startsWith("heading ")) {
								styleAttr.put("heading", es
										.attributeValue("val").substring(8));
							}
						}
					}
					styleMap.put(style.attributeValue("type") + ":"
							+ style.attributeValue("styleId"), styleAttr);
				}
			}


			//--------read numbering.xml----------

			HashMap numIds = new HashMap();
			// numIds maps numId to abstractNumId. Both it and the numbering document are handed to
			// readBlocks and passed down into table cells.
			Document numbering=null;
			try {
				numbering = readXmlPart(dir + "word/numbering.xml");

				if(numbering!=null){
					List nums=numbering.selectNodes("//w:num");
					Element num;
					for (int i=0;i<nums.size();i++){
						num=(Element) nums.get(i);
						// A num without an abstractNumId child throws here. The catch below then
						// swaps in an empty numbering document, and numIds keeps whatever entries
						// were added before the failure.
						numIds.put(num.attributeValue("numId"),num.element("abstractNumId").attributeValue("val"));
					}
				}
			} catch (Exception e){
				numbering=DocumentHelper.createDocument();
			}


			//----------read body-----------

			Document document = readXmlPart(dir + "word/document.xml");
			// If document.xml is absent, readXmlPart gives an empty root, so this lookup returns
			// null and readBlocks returns at once, leaving the document empty.
			Element body0 = (Element) document
			.selectSingleNode("/w:document/w:body");

			// A scratch container whose children list collects the top-level paragraphs. Those
			// paragraphs are then moved into doc.paraList.
			Element2 body=new Element2(doc);

			readBlocks(body0,rels,styleMap,numIds,numbering,dir,body);
			doc.paraList.addAll(body.children);

			ResourceExtractor.cleanup(dir);
			return doc;
		} finally {
			if (dir != null)
				ResourceExtractor.cleanup(dir);
		}
	}

	/** An optional part that the package lacks reads as an empty element. */
	private Document readXmlPart(String fname) throws Exception{
		// The empty root is w:none in the WordprocessingML namespace. XPath queries with the w
		// prefix and element lookups on it therefore find nothing instead of failing. A part that
		// exists but cannot be parsed throws.
		if(!new File(fname).exists()) return DocumentHelper.createDocument(DocumentHelper.createElement(DocumentHelper.createQName("none",
				DocumentHelper.createNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))));
		InputStream ss=new FileInputStream(fname);
		SAXReader reader = XmlUtil.createSAXReader();
		try {
			return reader.read(new BufferedInputStream(ss));
		} finally {
			ss.close();
		}
	}

	/**
	 * Canonicalises base plus relative and accepts the result only when it lies under the
	 * canonical base directory. A target such as "word/../../x" that climbs out of base raises
	 * IOException.
	 */
	private static File resolveInside(String base, String relative) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		File f = new File(base + relative).getCanonicalFile();
		// The separator is added before the prefix test, so a base of "/tmp/a" does not accept a
		// sibling path such as "/tmp/ab/x".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!f.getPath().startsWith(prefix)) {
			throw new IOException("Part path outside of package: " + relative);
		}
		return f;
	}

	/**
	 * Strips any px, pt or % suffix and parses the number. Values in pt are multiplied by 1.33
	 * before the result is truncated toward zero, so "72pt" gives 95 and "100px" gives 100.
	 */
	private static int toTwips(String s){
		double x=1;
		if(s.endsWith("pt")) x=1.33;
		return (int) (NumberParser.parseDouble(TextUtils.replaceAll2(s,
				new String[]{"px","pt","%"}, new String[]{"","",""}))*x);
	}

	/**
	 * Walks the children of parent and appends one Paragraph2 per w:p or w:tbl to
	 * parent2.children. Table cells are read by calling this method again with the cell as the
	 * container. A null parent adds nothing.
	 */
	private void readBlocks(Element parent,
			HashMap rels,HashMap styleMap,HashMap numIds,Document numbering, String dir,Element2 parent2){

		Map styleAttr = new HashMap();

		// paraStyle holds the attributes of the paragraph's pStyle. Each run starts from a copy of
		// it, so run properties override style properties and never leak into the next run.
		Map paraStyle=new HashMap();
		if(parent==null) return;

		Element ep,e,er,e2,e3,e5, shape, inline, blip;
		Element2 nd;
		String ss, preUrl;
		int twips, fontStyle;

		ep= parent;
		// preUrl is the current hyperlink target, and a non-null value puts runs in link mode. It
		// is not reset at each new paragraph; the next direct child of a paragraph that is not a
		// hyperlink clears it.
		preUrl=null;

		for (Iterator K = ep.elementIterator(); K.hasNext();) {
			e = (Element) K.next();
			if (e.getName().equals("p")) {
				paraStyle.clear();
				styleAttr.clear();
				Paragraph2 para =new Paragraph2(parent2.doc);
				// With the default of 4, writeParagraph emits no spacing, because it writes
				// spacing only from 12 upward.
				para.lineSpacing=4;
				parent2.children.add(para);

				// The children are copied into a list so that a hyperlink's runs can be spliced in
				// after it while the loop walks the list by index.
				List items = new ArrayList(e.elements());
				for (int n = 0; n < items.size(); n++) {
					er = (Element) items.get(n);
					if(er.getName().equals("hyperlink")) {
						// When the hyperlink's id has no relationship, the text of its runs is
						// joined into one unformatted TextElement and the runs themselves are not
						// read.
						preUrl = (String)rels.get(er.attributeValue("id"));
						if(preUrl == null) {
							List list = er.selectNodes("w:r/w:t");
							StringBuffer buffer = new StringBuffer();
							for(int i = 0 ; i < list.size() ; i++)
								buffer.append(((Element)list.get(i)).getText());
							TextElement tde = new TextElement(parent2.doc);
							tde.setText(buffer.toString());
							para.children.add(tde);
							continue;
						} else {
							// The hyperlink's runs are read next, each in link mode.
							items.addAll(n + 1, er.elements("r"));
							continue;
						}
					} else if (er.getParent() == e) {
						// Any child of the paragraph that is not a hyperlink ends link mode, so the
						// URL never leaks into the runs that follow.
						preUrl = null;
					}

					if (er.getName().equals("r")) {
						// Each run starts over from the paragraph style, so formatting from the
						// previous run does not carry forward.
						styleAttr.clear();
						styleAttr.putAll(paraStyle);

						for (Iterator k2 = er.elementIterator(); k2.hasNext();) {
							e2 = (Element) k2.next();

							if (e2.getName().equals("rPr")) {
								for (Iterator j = e2.elementIterator(); j.hasNext();) {
									e3 = (Element) j.next();

									if (e3.getName().equals("rFonts")) {

										styleAttr.put("fontName", e3
												.attributeValue("eastAsia"));
									} else if (e3.getName().equals("b")) {

										// Handles an explicit switch-off such as a val of "0",
										// "false" or "off". This can remove bold that the
										// paragraph style turned on.
										if (isOff(e3.attributeValue("val", ""))) styleAttr.remove("bold");
										else styleAttr.put("bold", "true");

									}else if (e3.getName().equals("i")){
										if (isOff(e3.attributeValue("val", ""))) styleAttr.remove("italic");
										else styleAttr.put("italic", "true");
									} else if (e3.getName().equals("strike"))
										styleAttr.put("throughline", "true");
									else if (e3.getName().equals("u")) {

										// "none" gives "0", a known style gives its code, and any
										// other value gives "1". For example, "dotted" gives "4".
										styleAttr.put("underline", "none".equals(e3.attributeValue("val", "")) ? "0" : underlineIndex(e3.attributeValue("val", "")));

										// When there is no color attribute, an empty string is
										// stored here. It is later passed to parseColor with a
										// null default.
										styleAttr.put("underlineColor",e3.attributeValue("color",""));
									} else if (e3.getName().equals("shadow"))
										styleAttr.put("shadow", "true");

									else if (e3.getName().equals("em"))
										styleAttr.put("stress", "true");

									else if (e3.getName().equals("color"))
										styleAttr.put("fontColor", parseColor(e3.attributeValue("val"),Color.BLACK));
									else if (e3.getName().equals("highlight"))
										styleAttr.put("backColor", parseColor(e3.attributeValue("val"),Color.WHITE));
									else if (e3.getName().equals("sz"))
										styleAttr.put("fontSize", ""
												+ (NumberParser.parseDouble(e3.attributeValue("val")) / 1.5));
								}
							} else if (e2.getName().equals("t")) {

								// A TextElement takes the formatting in styleAttr at the moment
								// its w:t is reached, so it depends on rPr coming before t inside
								// the run.
								TextElement dex = new TextElement(parent2.doc);

								dex.setText(e2.getText());
								// Bold and italic combine as bit flags: Font.BOLD is 1 and
								// Font.ITALIC is 2, so a run with both gets style 3.
								fontStyle = 0;
								if (styleAttr.containsKey("bold"))
									fontStyle |= Font.BOLD;
								if (styleAttr.containsKey("italic"))
									fontStyle |= Font.ITALIC;
								dex.font = FontManager.getFont(AttrUtil.getString(styleAttr, "fontName", ""), fontStyle, AttrUtil.getInt(styleAttr, "fontSize", TextElement.defaultFontSize));

								if(styleAttr.containsKey("fontColor")){
									dex.fontColor =(Color) styleAttr.get("fontColor");
								}
								if(styleAttr.containsKey("backColor")){
									dex.backColor =(Color) styleAttr.get("backColor");
								}

								dex.strikethrough=styleAttr.containsKey("throughline");
								dex.underline=AttrUtil.getInt(styleAttr, "underline",0);

								dex.underlineColor=parseColor(AttrUtil.getString(styleAttr, "underlineColor", ""), null);
								dex.shadow=styleAttr.containsKey("shadow");
								dex.stress=styleAttr.containsKey("stress");

								// Link runs are forced to underline code 1, and text coloured
								// exactly black turns blue. Any other explicit colour is kept, and
								// a run with no colour keeps null.
								if (preUrl != null) {
									dex.href = preUrl;
									dex.underline = 1;
									if(Color.BLACK.equals(dex.fontColor))
										dex.fontColor=Color.BLUE;
								}
								para.children.add(dex);
							} else if (e2.getName().equals("drawing")) {
								// Only inline drawings are read. A drawing with no wp:inline child
								// is ignored.
								inline = (Element) e2.selectSingleNode("wp:inline");
								if (inline != null) {
									try {
										// The blip is reached by fixed child positions: the fifth
										// child of inline, then graphic, graphicData, pic, its
										// second child and that child's first child. Any layout
										// that differs, a missing relationship or an unreadable
										// image throws, and the catch drops the picture while the
										// run continues.
										blip = inline.elements().get(4);
										blip = blip
												.elements().get(0).elements()
												.get(0);
										blip = blip.elements().get(1);
										blip = blip.elements().get(0);
										ss = blip.attributeValue("embed");
										ImageElement imgEl = new ImageElement(parent2.doc);
										// The relationship target is resolved relative to the word
										// folder and must stay inside the extraction directory.
										BufferedImage img = ImageIO.read(resolveInside(dir,
												"word/" + rels.get(ss)));
										imgEl.src = ImageUtil.encode(img);
										imgEl.width = img.getWidth();
										imgEl.height = img.getHeight();
										// A picture wider than the print width minus the indent is
										// scaled down with its aspect ratio kept. For example, a
										// print width of 600, an indent of 0 and a 1200x800 image
										// give 600x400.
										double w = parent2.doc.getPaper().getPrintWidth();

										if (imgEl.width > w - para.indent) {
											imgEl.height *= (((w- para.indent) / imgEl.width));
											imgEl.width = (int) (w - para.indent);
										}
										para.children.add(imgEl);
									} catch (Exception err) {
									}

								}
							} else if (e2.getName().equals("br")){
								// The paragraph being built is already the last child, so the one
								// before it is at size-2 and receives the page break.
								// writeParagraph later emits the break after that paragraph. When
								// the current paragraph is the first, nothing is marked.
								if(e2.attributeValue("type","").equals("page")) {
									// a page break is marked on the previous paragraph
									if(parent2.children.size() > 1) {
										((Paragraph2)parent2.children.get(parent2.children.size()-2)).pageBreak = true;
									}
								} else {
									// Any other break becomes a "\n" text element. writeRun later
									// splits on newlines.
									TextElement dex = new TextElement(parent2.doc);
									dex.text="\n";
									para.children.add(dex);
								}
							} else if (e2.getName().equals("pict")
									&&(shape = (Element) e2
											.selectSingleNode("v:shape"))!=null) {


								// The VML style is a list such as "width:100pt;height:50pt". Only
								// the width and height entries are used.
								String[] xstyle = shape.attributeValue("style",
										"").split(";");

								// A shape with a textpath becomes a ForData holding the text, with
								// black fill and no line. Any other shape becomes a plain
								// Element2. An explicit fillcolor overrides either fill.
								if(shape.element("textpath")!=null){
									nd=new ForData(parent2.doc);

									ForData forData=(ForData)nd;
									forData.text = shape.element("textpath").attributeValue("string");
									nd.fillColor =Color.BLACK;

									nd.lineColor =null;
								} else{
									nd=new Element2(parent2.doc);
								}


								if(shape.attributeValue("fillcolor","").length()>0)
									nd.fillColor=parseColor(shape.attributeValue("fillcolor",""), null);

								for (int j = 0; j < xstyle.length; j++) {
									if (xstyle[j].startsWith("width:")) {
										nd.width =toTwips(xstyle[j].substring(6));
									} else if (xstyle[j].startsWith("height:")) {
										nd.height =toTwips(xstyle[j].substring(7));
									}

								}

								para.children.add(nd);

							}
						}
					} else if (er.getName().equals("pPr")) {
						for (Iterator l = er.elementIterator(); l.hasNext();) {
							e2 = (Element) l.next();
							if (e2.getName().equals("ind")) {

								// firstLine is in twips, and every 420 of it becomes one tab, so
								// 840 gives two tabs. A value under 420 adds an empty text
								// element. A value that is not an integer throws
								// NumberFormatException.
								if(e2.attributeValue("firstLine","").length()>0){
									TextElement dex=new TextElement(parent2.doc);
									dex.setText(TextUtils.repeat("\t",
											Integer.parseInt(e2.attributeValue("firstLine"))
											/420));
									para.children.add(dex);
								}

								// A left indent of 720 twips becomes 48, 15 twips a unit as writeParagraph writes it.
								if(e2.attributeValue("left","").length()>0)
									para.indent=Integer.parseInt(e2.attributeValue("left"))/15;


							} else if (e2.getName().equals("pStyle")) {
								// A known paragraph style is merged into paraStyle so the runs
								// that follow inherit it. A heading entry also sets the
								// paragraph's heading level.
								Map pStyle = (Map) styleMap.get("paragraph:"
										+ e2.attributeValue("val"));
								if(pStyle!=null){
									paraStyle.putAll(pStyle);
									if (pStyle.containsKey("heading")) {

										para.heading =Integer
										.parseInt((String) pStyle.get("heading"));
									}
								}
							} else if (e2.getName().equals("jc")){
								// Any justification other than center or right, such as "both", is
								// read as left.
								para.align="left";

								if("center".equals(e2.attributeValue("val")))
									para.align="center";
								else if("right".equals(e2.attributeValue("val")))
									para.align="right";
							} else if (e2.getName().equals("shd")){
								para.backColor=parseColor(e2.attributeValue("fill"),null);

							} else if (e2.getName().equals("outlineLvl")){

								// outlineLvl counts from 0 and heading counts from 1, so val 0
								// gives heading 1. writeParagraph subtracts 1 again.
								para.heading=NumberParser.parseInt(e2.attributeValue("val", "0"))+1;

							} else if (e2.getName().equals("spacing")){
								// The line value is divided by 15 and then reduced by 12. Single
								// spacing (240) gives 4, the default, and 360 gives 12, which
								// writeParagraph emits as 50 beforeLines.
								if(e2.attribute("line")!=null)
									para.lineSpacing=(int) (NumberParser.parseDouble(
											e2.attributeValue("line","0"))/15.0)-12;
							}
						}
					}
				}

				// An empty paragraph gets one empty TextElement, so it still holds a line.
				if(para.children.size()==0) para.children.add(new TextElement(parent2.doc));
			} else if (e.getName().equals("tbl")) {

				// A table is stored as a QueryItem inside its own paragraph.
				Paragraph2 para =new Paragraph2(parent2.doc);
				parent2.children.add(para);

				QueryItem tbl=new QueryItem(parent2.doc);
				para.children.add(tbl);



				Iterator iy, iz;
				Element ey,ez;

				int i=0,j;

				j=0;
				StringBuffer heights=new StringBuffer();
				StringBuffer widths=new StringBuffer();

				// Grid column widths are in twips and divided by 15, so 1440 gives 96. They are
				// joined with commas, and their sum is tblWidth.
				List grid=e.selectNodes("w:tblGrid/w:gridCol/@w:w");

				int tblWidth=0,tblHeight=0;

				for (int k= 0; k< grid.size(); k++) {
					if(k>0) widths.append(",");
					twips=Integer.parseInt(((Node)grid.get(k)).getText())/15;
					widths.append(twips);
					tblWidth+=twips;
				}

				i=0;

				HashMap vMerge=null;
				for (iy = e.elementIterator(); iy.hasNext();) {
					ey = (Element) iy.next();
					if (ey.getName().equals("tr")) {
						//-------row--------

						j = 0;
						if(heights.length()>0) heights.append(",");
						// Every row starts at a height of 24. autoSize below then works from these
						// heights and the cell contents.
						heights.append(24);
						tblHeight+=24;
						for (iz = ey.elementIterator(); iz.hasNext();) {
							ez = (Element) iz.next();
							if (ez.getName().equals("tc")) {
								TableCell2 cell=new TableCell2(parent2.doc);
								cell.sizeMode="autoheight";

								tbl.children.add(cell);
								cell.row=i;
								cell.col=j;
								// Cell content is read with the cell as the container, so nested
								// tables are read the same way.
								readBlocks(ez,rels,styleMap,numIds,numbering,dir,cell);

								if((e5= (Element) ez.selectSingleNode("w:tcPr/w:gridSpan"))!=null)
									cell.colSpan=NumberParser.parseInt(e5.attributeValue("val"));

								if((e5= (Element) ez.selectSingleNode("w:tcPr/w:vMerge"))!=null){
									if(e5.attributeValue("val","").equals("restart")){
										if(vMerge==null) vMerge=new HashMap();
										// A "restart" records its cell per column. A continuation
										// adds one to that cell's rowSpan and is not kept as a
										// cell; a continuation with no earlier restart in the
										// column is ignored.
										vMerge.put(new Integer(cell.col),cell);
									} else if(vMerge!=null&&vMerge.containsKey(new Integer(cell.col))){
										((TableCell2)vMerge.get(new Integer(cell.col))).rowSpan++;
										// A continuation cell is dropped after its content has
										// been read, so text in continuation cells is discarded.
										tbl.children.remove(cell);
									}
								}

								// col is the grid column: a gridSpan advances it by its span.
								j+=Math.max(1,cell.colSpan);
							}
						}
						// i counts only w:tr children and gives each cell its row index.
						i++;
					}
				}

				tbl.rowHeights=heights.toString();
				tbl.columnWidths=widths.toString();
				tbl.sizeMode="autosize";
				tbl.autoSize();
				tbl.sizeMode="normal";// restore

			}
		}

	}

	/**
	 * Tries the value as given, then with a leading "#", because docx stores bare hex such as
	 * "FF0000". If neither parses, defaultColor is returned.
	 */
	private  Color parseColor(String s,Color defaultColor){
		Color c= ColorParser.parse(s , null);

		if(c==null) c= ColorParser.parse("#" + s , null);

		return c!=null?c:defaultColor;
	}

	/**
	 * Returns the 1-based position of val in UNDERLINE_STYLES, or "1" for a value not in the list.
	 */
	private static String underlineIndex(String val){
		String s="1";
		for(int i=0;i<UNDERLINE_STYLES.length;i++)
		if(val.equals(UNDERLINE_STYLES[i])) return String.valueOf(i+1);
		return s;
	}

	/**
	 * Recognises the WordprocessingML off values for toggle properties such as b and i.
	 */
	private static boolean isOff(String val){
		return val.equals("0") || val.equals("false") || val.equals("off");
	}

	/**
	 * Copies the classpath template docx/filename into a zip entry of the same name. The entry
	 * stays open until the next putNextEntry closes it.
	 */
	private void copyResource(ZipOutputStream zip, String filename) throws IOException {
		zip.putNextEntry(new ZipEntry(filename));
		CharsetDetector.copy(XDoc.class.getResourceAsStream("docx/" + filename), zip);
	}
	/**
	 * Writes the package in a fixed order: the model, template parts, header, body, media and then
	 * relationships. Any exception is wrapped in HgException.
	 */
	public void write(XDoc doc, OutputStream out) throws HgException {
		try {

			PrintState.prepare(doc);

			// imgIds is the state shared by every write helper. "relsDoc" is the relationships
			// document that new relationships are added to, "imgs" maps relationship ids to
			// images, and "id" is the id counter.
			HashMap imgIds=new HashMap();

			ZipOutputStream zip = new ZipOutputStream(out);

			//-----begin of xdoc.xml------

			zip.putNextEntry(new ZipEntry("xdoc.xml"));
			// xdoc.xml comes first. read2 checks for it and, when it is present, rebuilds the
			// model from it directly.
			XmlWriter.writeTo(doc, zip);

			//--------rel-------

			copyResource(zip, "_rels/.rels");

			//--------docProps------------

			copyResource(zip, "docProps/app.xml");

			writeCoreProps(zip, doc);

			//---------word folder-------
			copyResource(zip, "word/theme/theme1.xml");

			copyResource(zip, "word/fontTable.xml");

			copyResource(zip, "word/settings.xml");

			copyResource(zip, "word/styles.xml");

			copyResource(zip, "word/webSettings.xml");
			copyResource(zip, "word/footnotes.xml");
			copyResource(zip, "word/endnotes.xml");

			//--------[Content_Types].xml-------

			copyResource(zip, "[Content_Types].xml");

			//------load rels template
			
			SAXReader reader = XmlUtil.createSAXReader();
			// Relationships added while the header is written go into this document.
			Document relsDoc = reader.read(XDoc.class.getResourceAsStream("docx/word/_rels/document.xml.rels"));

			imgIds.put("relsDoc", relsDoc);
			

			// ----- write header -------------
			
			zip.putNextEntry(new ZipEntry("word/header1.xml"));
			Document headerDoc = DocumentHelper.createDocument();
			// All prefixes used later are declared on the root, so the writer can emit prefixed
			// names in every element below it.
			Element root = headerDoc.addElement("w:hdr");
			root.addNamespace("ve","http://schemas.openxmlformats.org/markup-compatibility/2006");
			root.addNamespace("o","urn:schemas-microsoft-com:office:office");
			root.addNamespace("r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			root.addNamespace("m","http://schemas.openxmlformats.org/officeDocument/2006/math");
			root.addNamespace("v","urn:schemas-microsoft-com:vml");
			root.addNamespace("wp","http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("w10","urn:schemas-microsoft-com:office:word");
			root.addNamespace("w","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			root.addNamespace("wne","http://schemas.microsoft.com/office/word/2006/wordml");
			ArrayList headers = doc.backRect.getParagraphs();
			for(int i = 0 ; i < headers.size() ; i++) {
				writeParagraph(root,(Paragraph2)headers.get(i), imgIds,false);
			}
			
			ArrayList hfShapes = doc.backRect.getShapes();
			if(hfShapes.size() > 0) {
				Element p = root.addElement("w:p");
				for(int i = 0 ; i < hfShapes.size() ; i++) {
					// Header shapes are written absolutely positioned and shifted by the fixed
					// offsets passed as ox and oy.
					writeShapeAt(p, (Control)hfShapes.get(i), imgIds, false, null, -96, -72);
				}
			}
			// The writer is flushed but not closed, because closing it would end the zip stream
			// that later entries still need.
			XMLWriter writer = new XMLWriter(zip);
			writer.write(headerDoc);
			writer.flush();
			// done header


			if(imgIds.containsKey("imgs")){
				//---------write header.xml.rels

				zip.putNextEntry(new ZipEntry("word/_rels/header1.xml.rels"));

				// header1.xml.rels is written only when an image was added. In that case relsDoc
				// is replaced by a fresh template for the body. The id counter is not reset, so
				// body ids continue after header ids, and the header's images stay in imgs for the
				// media loop.
				writer = new XMLWriter(zip);
				writer.write(relsDoc);
				writer.flush();
				
				// start a fresh rels document for the body
				reader = XmlUtil.createSAXReader();
				relsDoc = reader.read(XDoc.class.getResourceAsStream("docx/word/_rels/document.xml.rels"));

				imgIds.put("relsDoc", relsDoc);
				
			}

			//-------begin of document.xml------------
			
			Document part = DocumentHelper.createDocument();
			Element roots = part.addElement("w:document");
			roots.addNamespace("ve","http://schemas.openxmlformats.org/markup-compatibility/2006");
			roots.addNamespace("o","urn:schemas-microsoft-com:office:office");
			roots.addNamespace("r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			roots.addNamespace("m","http://schemas.openxmlformats.org/officeDocument/2006/math");
			roots.addNamespace("v","urn:schemas-microsoft-com:vml");
			roots.addNamespace("wp","http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			roots.addNamespace("w10","urn:schemas-microsoft-com:office:word");
			roots.addNamespace("w","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			roots.addNamespace("wne","http://schemas.microsoft.com/office/word/2006/wordml");

			if(doc.backRect.fillColor != null) {
				Element bg = roots.addElement("w:background");
				// substring(1) drops the first character of the hex string, the leading #, because
				// WordprocessingML colour attributes take bare hex.
				bg.addAttribute("w:color", ColorParser.toHexString(doc.backRect.fillColor).substring(1));
			}
			
			// do content here
			Element body = roots.addElement("w:body");

			for (int i=0; i < doc.paraList.size(); i++)
				writeParagraph(body,(Paragraph2) doc.paraList.get(i), imgIds,false);

			// All floating shapes go into one trailing paragraph. They are passed with no parent
			// paragraph, so each is absolutely positioned.
			Element p = body.addElement("w:p");
			for(int i = 0 ; i < doc.shapeList.size() ; i++) {
				writeShape(p, (Control)doc.shapeList.get(i), imgIds, false, null);
			}
			
			//-----begin of media list------

			HashMap imgs = (HashMap) imgIds.get("imgs");
			// Each image is stored under its relationship id, so rId11 becomes
			// word/media/rId11.png. This matches the Target that addImageRel wrote for it.
			if (imgs != null) {
				for (Iterator I = imgs.keySet().iterator(); I.hasNext();) {
					String key = (String) I.next();
					zip.putNextEntry(new ZipEntry("word/media/" + key + ".png"));
					ImageIO.write((RenderedImage) imgs.get(key), "png", zip);
				}
			}

			//				-----end of media list---------

			//--------sectPr-------
	
			Element sectPr = body.addElement("w:sectPr");
			Element hf = sectPr.addElement("w:headerReference");
			hf.addAttribute("w:type","default");	
			// rId6 is not produced by nextRelId, whose ids start at rId11, so generated ids do not
			// collide with it.
			hf.addAttribute("r:id","rId6");
			
			
			Element pgSz = sectPr.addElement("w:pgSz");
			PageSetup ps = doc.getPaper();
			// Model units are multiplied by 15 to get twips, so a width of 794 becomes 11910.
			pgSz.addAttribute("w:w", "" + ps.width * 15);
			pgSz.addAttribute("w:h", "" + ps.height * 15);
			
			Element pgMar = sectPr.addElement("w:pgMar");
			pgMar.addAttribute("w:top", "" + ps.getTopMargin()*15);
			pgMar.addAttribute("w:right", "" + ps.getRightMargin()*15);
			pgMar.addAttribute("w:bottom", "" + ps.getBottomMargin()*15);
			pgMar.addAttribute("w:left", "" + ps.getLeftMargin()*15);
			
			pgMar.addAttribute("w:header", "851");
			pgMar.addAttribute("w:footer", "992");
			pgMar.addAttribute("w:gutter", "0");
			
			Element cols = sectPr.addElement("w:cols");
			cols.addAttribute("w:space", "425");
			
			Element dg= sectPr.addElement("w:docGrid");
			dg.addAttribute("w:type", "lines");
			dg.addAttribute("w:linePitch", "312");
			
			//--------write document.xml----------

			zip.putNextEntry(new ZipEntry("word/document.xml"));
			XMLWriter writer1 = new XMLWriter(zip);
			writer1.write(part);
			writer1.flush();

			//	---------write document.xml.rels

			zip.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));

			// This last writer is the only one that is closed, so every other part must be written
			// before this point.
			XMLWriter writer2 = new XMLWriter(zip);
			writer2.write(relsDoc);
			writer2.flush();
			writer2.close();

			//-----end of document.xml------

		} catch (Exception e) {
			throw new HgException(e);
		}

	}

	/**
	 * Fills the template core.xml with the model's meta values. The template must contain title,
	 * creator, description and keywords elements.
	 */
	private void writeCoreProps(ZipOutputStream zip, XDoc doc) throws Exception {
		
		// meta information
		SAXReader reader = XmlUtil.createSAXReader();
		Document corePropsDoc = reader.read(XDoc.class.getResourceAsStream("docx/docProps/core.xml"));
		Element root = corePropsDoc.getRootElement();
		root.element("title").setText(doc.getMeta("title"));
		root.element("creator").setText(doc.getMeta("author"));
		root.element("description").setText(doc.getMeta("description"));
		root.element("keywords").setText(doc.getMeta("keywords"));
		
		zip.putNextEntry(new ZipEntry("docProps/core.xml"));
		XMLWriter writer = new XMLWriter(zip);
		writer.write(corePropsDoc);
		writer.flush();
	}

	private void writeShape(Element parent, Control c, Map images, boolean nestMode, Paragraph2 parentParagraph) {
		// Positions are taken as they are, with no offset.
		writeShapeAt(parent, c, images, nestMode, parentParagraph, 0, 0);
	}
	
	private void writeShapeAt(Element parent, Control c, Map images, boolean nestMode, Paragraph2 parentParagraph, int ox, int oy) {
		// In nest mode, meaning inside a text box or table cell, a QueryItem becomes a table and
		// any other control becomes a picture.
		if(nestMode) {
			if(c instanceof QueryItem)
				writeTable(parent, (QueryItem)c, images, parentParagraph);
			else {
				writePicture(parent, c, images, parentParagraph, ox, oy);
			}
			return;
		}
		// Image-like controls and ForData with text are rasterised as pictures. A QueryItem
		// becomes a table, and any other Element2 becomes a VML shape with a text box. A control
		// matching none of these is not written.
		if(c instanceof ImageElement || c instanceof LineElement || c instanceof ChartElement || c instanceof EleBarcode
				|| c instanceof ExtEleElement || (c instanceof ForData && ((ForData)c).text.length() > 0)) {
			writePicture(parent, c, images, parentParagraph, ox, oy);
		} else if(c instanceof QueryItem) {
			writeTable(parent, (QueryItem)c, images, parentParagraph);
		} else if(c instanceof Element2) {
			Element2 nd = (Element2)c;
			
			StringBuffer sb = new StringBuffer();
			// Absolute left and top are written only when the shape is not inside a paragraph.
			if(parentParagraph == null)
				sb.append("position:absolute;left:").append(nd.x + ox).append(";top:").append(nd.y + oy).append(";");
			// noText turns false when a Control sits directly in the shape or inside one of its
			// paragraphs. The height then grows by 10.
			boolean noText = true;
			for(int i = 0 ; i < nd.children.size() ; i++)
				if(nd.children.get(i) instanceof Control) {
					noText = false;
					break;
				} else if(nd.children.get(i) instanceof Paragraph2) {
					Paragraph2 pe = (Paragraph2) nd.children.get(i);
					for(int k = 0 ; k < pe.children.size() ; k++)
						if(pe.children.get(k) instanceof Control) {
							noText = false;
							break;
						}
				}
			sb.append("width:").append(nd.width).append(";height:")
					.append(nd.height + (noText ? 0 : 10)).append(";");
			
			if(nd.valign.equals("center")) { 
				sb.append("v-text-anchor:").append("middle").append(";");
			} else if(nd.valign.equals("bottom")) {
				sb.append("v-text-anchor:").append("bottom").append(";");
			}

			Element shape = parent.addElement("w:r").addElement("w:pict");
			shape = shape.addElement("v:shape");
			
			
			
			if(nd.href.length()>0) shape.addAttribute("href",nd.href);

			shape.addAttribute("style", sb.toString());

			// coordsize equals the shape's own width and height, so the path built below is drawn
			// in the shape's own units.
			shape.addAttribute("coordsize", nd.width+","+nd.height);
			
			Shape s = nd.buildShape(DocConstants.measureGraphics);
			// VML path "x" closes the subpath and "e" ends the path.
			shape.addAttribute("path", ImageUtil.toPath(s) + "xe");
			
			// check filling spec
			BufferedImage bmap = nd.fillImage.length() > 0 ? ImageUtil.loadImage(nd.doc, null, nd.fillImage, null, null, true) : null;
			if(bmap != null) { // image fill
				String picId = addImageRel(images, bmap);
				Element fill = shape.addElement("v:fill");
				fill.addAttribute("r:id", picId);
				fill.addAttribute("rotate","t");
				fill.addAttribute("type","tile");
			} else if(nd.fillColor != null) { // solid fill
				shape.addAttribute("fillcolor", ColorParser.toHexString(nd.fillColor));
				if(nd.gradient != 0){
					Element fill = shape.addElement("v:fill");
					fill.addAttribute("rotate","t");
					fill.addAttribute("type","gradient");
					if(nd.fillColor2 != null) {
						fill.addAttribute("color2", ColorParser.toHexString(nd.fillColor2));
					}
					try {
						// (gt-1)%4 picks the focus and (gt-1)/4 picks the angle. gt 1 gives focus
						// 100 and angle -90, and gt 6 gives focus 0 and angle 0. From 17 upward,
						// the angle stays 0.
						int gt = nd.gradient;
						int foc = 0, ang = 0;
						if((gt-1)%4 == 0) foc = 100;
						else if((gt-1)%4 == 1) foc = 0;
						else if((gt-1)%4 == 2) foc = -50;
						else if((gt-1)%4 == 3) foc = 50;
						
						if((gt-1)/4 == 0) ang = -90;
						else if((gt-1)/4 == 1) ang = 0;
						else if((gt-1)/4 == 2) ang = -135;
						else if((gt-1)/4 == 3) ang = -45;
						fill.addAttribute("focus", foc + "%");
						fill.addAttribute("angle", "" + ang);
					} catch(Exception e) {
					}
				}
			} 
			// A shape with no line colour gets a white stroke.
			shape.addAttribute("strokecolor", nd.lineColor!=null?ColorParser.toHexString(nd.lineColor):"#ffffff");
			shape.addAttribute("strokeweight",nd.lineWidth+"pt");
			// Only a dash style that starts with a digit and is not "0" is written.
			if(nd.dashStyle.length()>0 && !nd.dashStyle.equals("0") 
					&& Character.isDigit(nd.dashStyle.charAt(0)))
				shape.addElement("v:stroke").addAttribute("dashstyle",nd.dashStyle);
			// text out
			Element textBox = shape.addElement("v:textbox");
			textBox.addAttribute("inset", "0,0,0,0");
			// An extra attribute layoutFlow of "v" switches the text box to vertical text.
			if("v".equals(nd.extraAttributes.get("layoutFlow"))) { // vertical text
				textBox.addAttribute("style", "layout-flow:vertical-ideographic");
			} 
			Element txContent = textBox.addElement("w:txbxContent");
			if(Element2.hasParagraphs(nd)) {
				ArrayList paras = nd.getParagraphs();
				for(int i = 0 ; i < paras.size() ; i++)
					writeParagraph(txContent, (Paragraph2)paras.get(i), images, true);
			}

			ArrayList shapes = nd.getShapes();
			if(shapes.size() > 0) {
				Element p = txContent.addElement("w:p"); 	
				
				// Nested shapes need a paragraph so they are written inline. When none was passed
				// in, a new Paragraph2 is created.
				if(parentParagraph == null) parentParagraph = new Paragraph2(nd.doc);
				
				for(int i = 0 ; i < shapes.size() ; i++) {
					writeShape(p, (Control)shapes.get(i), images, true, parentParagraph);
				}
			}
		}
	}
	
	/**
	 * Builds a w:tbl from the QueryItem's comma-separated sizes and its cells, giving each cell
	 * its bounds and emitting row spans as vMerge.
	 */
	private void writeTable(Element parent, QueryItem tableData, Map images, Paragraph2 parentParagraph) {
		Element table;
		// A table cannot sit inside w:p, so inside a paragraph it is added to that paragraph's
		// container, after the paragraph.
		if(parentParagraph == null)
			table = parent.addElement("w:tbl");
		else
			table = parent.getParent().addElement("w:tbl");
		Element tablePr = table.addElement("w:tblPr");
		
		// A centred or right-aligned parent paragraph aligns the table the same way.
		if((parentParagraph != null) && (parentParagraph.align.equals("center") || parentParagraph.align.equals("right"))) {
			Element tablePrJc = tablePr.addElement("w:jc");
			tablePrJc.addAttribute("w:val", parentParagraph.align);
		}
		
		Element tablePrW = tablePr.addElement("w:tblW");
		tablePrW.addAttribute("w:w", "0");
		tablePrW.addAttribute("w:type", "auto");
		
		Element tablePrCellMar = tablePr.addElement("w:tblCellMar");
		Element cml = tablePrCellMar.addElement("w:left");
		cml.addAttribute("w:w", "0");
		cml.addAttribute("w:type", "dxa");
		Element cmr = tablePrCellMar.addElement("w:right");
		cmr.addAttribute("w:w", "0");
		cmr.addAttribute("w:type", "dxa");
		

		
		// calculate row height & column width
		//
		int[] rowHeight, colWidth;
		String[] rowHeightStr = tableData.rowHeights.split(",");
		String[] colWidthStr = tableData.columnWidths.split(",");
		rowHeight = new int[rowHeightStr.length];
		colWidth = new int[colWidthStr.length];
		
		for(int i = 0 ; i < rowHeight.length ; i++) {
			// 20 and 60 are passed to NumberParser as fallback row height and column width.
			rowHeight[i] = NumberParser.parseInt(rowHeightStr[i], 20);
		}
		
		Element tableGrid = table.addElement("w:tblGrid"); 
		for(int i = 0 ; i < colWidth.length ; i++) {
			colWidth[i] = NumberParser.parseInt(colWidthStr[i], 60);
			Element gridCol = tableGrid.addElement("w:gridCol");
			// gridCol widths are model units times 15, so 96 becomes 1440 twips.
			gridCol.addAttribute("w:w", String.valueOf(colWidth[i] * 15));
		}

		// table rows
		//
		TableCell2[][] grid = new TableCell2[rowHeight.length][colWidth.length];
		for(int i = 0 ; i < tableData.children.size() ; i++) {
			TableCell2 nd = (TableCell2)tableData.children.get(i);
			if(nd.row < rowHeight.length && nd.col < colWidth.length) {
				grid[nd.row][nd.col] = nd;
			}
		}
		// A slot below a merged cell, in its first column, holds the cell's vMerge continuation.
		for(int r = 0 ; r < rowHeight.length ; r++) {
			for(int c = 0 ; c < colWidth.length ; c++) {
				Element2 owner = tableData.getCell(r, c);
				// Word expects a w:tc carrying a bare vMerge in each row a merged cell continues
				// into, so such a slot gets a new cell copying the owner's attributes, with
				// mergedInto pointing at it.
				if(grid[r][c] == null && owner instanceof TableCell2 && owner.row < r && owner.col == c) {
					grid[r][c] = new TableCell2(tableData.doc, owner.getAttMap());
					grid[r][c].row = r;
					grid[r][c].rowSpan = 1;
					grid[r][c].mergedInto = (TableCell2)owner;
				}
			}
		}
		
		for(int r = 0 ; r < rowHeight.length ; r++) {
			Element tr = table.addElement("w:tr");
			Element trPr = tr.addElement("w:trPr");
			Element trHeight = trPr.addElement("w:trHeight");
			trHeight.addAttribute("w:val", String.valueOf(rowHeight[r] * 15));
			
			// write each cell
			for(int c = 0 ; c < colWidth.length ; c++) {
				if(grid[r][c] != null) {
					TableCell2 nd = grid[r][c];
					
					// Slots covered by a column span hold null and are skipped, because the
					// gridSpan on the starting cell covers them.
					if(grid[r][c].mergedInto == null || nd.row != grid[r][c].mergedInto.row) {
						Rectangle rect = cellBounds(rowHeight, colWidth, nd);
						nd.x = rect.x;
						nd.y = rect.y;
						nd.width = rect.width;
						nd.height = rect.height;
						
						Element td = tr.addElement("w:tc");
						Element tdPr = td.addElement("w:tcPr");
						// A starting cell with rowSpan over 1 gets vMerge restart, and a
						// continuation gets vMerge with no value.
						if(nd.rowSpan > 1) {
							Element tdPrVm = tdPr.addElement("w:vMerge");
							tdPrVm.addAttribute("w:val", "restart");
						} else if(grid[r][c].mergedInto != null) {
							tdPr.addElement("w:vMerge");
						}
						
						if(nd.fillColor != null) {
							Element tdPrShd = tdPr.addElement("w:shd");
							tdPrShd.addAttribute("w:val", "clear");
							tdPrShd.addAttribute("w:fill", ColorParser.toHexString(nd.fillColor).substring(1));
						}
						if(nd.lineColor != null) {
							Element tdPrBorders = tdPr.addElement("w:tcBorders");
							String hex = ColorParser.toHexString(nd.lineColor).substring(1);

							// The line attribute lists left, top, right and bottom flags and
							// defaults to "1,1,1,1". For example, "1,0,1,0" builds ",left,right",
							// and the empty first part after split is skipped.
							String strabcd = AttrUtil.getString(nd.extraAttributes, "line", "");
							if ((strabcd != null) && (strabcd.length() == 0)) { 
								strabcd = "1,1,1,1";
							}
							String[] borderstrs = strabcd.split(",");
							
							String abcd = "";
							if (borderstrs[0].equals("1")) {
								abcd += ",left";
							}
							if (borderstrs.length>1 && borderstrs[1].equals("1")) {
								abcd += ",top";
							}
							if (borderstrs.length>2 && borderstrs[2].equals("1")) {
								abcd += ",right";
							}
							if (borderstrs.length>3 && borderstrs[3].equals("1")) {
								abcd += ",bottom";
							}							
							
							String[] abcdarr = abcd.split(",");
							for (int m=0; m < abcdarr.length; m++) {
								if (abcdarr[m].length() > 0) {
									Element w_xxx = tdPrBorders.addElement("w:"+abcdarr[m]);
									w_xxx.addAttribute("w:val", "single");
									w_xxx.addAttribute("w:color", hex);
									// Border size is lineWidth*10, so a lineWidth of 1 gives
									// 10.0.
									w_xxx.addAttribute("w:sz", "" + (nd.lineWidth*10.0));
								}
							}
						}
						Element tdPrW = tdPr.addElement("w:tcW");
						// The cell width is written in twips as its bounds width times 15.
						tdPrW.addAttribute("w:w", String.valueOf(nd.width * 15));
						tdPrW.addAttribute("w:type", "dxa");

						if(nd.colSpan > 1) {
							Element tdPrGs = tdPr.addElement("w:gridSpan");
							tdPrGs.addAttribute("w:val", String.valueOf(nd.colSpan));
						}
						
						// paragraphs
						ArrayList paras = nd.getParagraphs();
						for(int i = 0 ; i < paras.size() ; i++) { // write each paragraph
							writeParagraph(td, (Paragraph2)paras.get(i), images, true);
						}
						
						// need to write 1 empty paragraph
						//
						if(paras.size() == 0 && nd.children.size() != 0) {
							Paragraph2 empty = new Paragraph2(nd.doc);
							empty.children.add(new TextElement(nd.doc));
							writeParagraph(td, empty, images, true);
						}

						ArrayList shapes = nd.getShapes();
						for(int i = 0 ; i < shapes.size() ; i++) { // write each shape
							writeShape(td, (Control)shapes.get(i), images, true, null);
						}
						if(nd.children.size()==0){
							Paragraph2 empty=new Paragraph2(nd.doc);
							empty.children.add(new TextElement(nd.doc));
							writeParagraph(td, empty, images, true);
						}
					}
				}
			}
		}
	}

	/** The cell's area in the table: the rows and columns it spans. */
	private static Rectangle cellBounds(int[] rowHeight, int[] colWidth, TableCell2 cell) {
		// For example, with row heights [24,24,30], a cell at row 1 with rowSpan 2 gets y 24 and
		// height 54. Spans are clipped at the array end, and a span of 0 counts as 1.
		Rectangle r = new Rectangle();
		for (int i = 0; i < cell.row + Math.max(1, cell.rowSpan) && i < rowHeight.length; i++) {
			if (i < cell.row) r.y += rowHeight[i]; else r.height += rowHeight[i];
		}
		for (int i = 0; i < cell.col + Math.max(1, cell.colSpan) && i < colWidth.length; i++) {
			if (i < cell.col) r.x += colWidth[i]; else r.width += colWidth[i];
		}
		return r;
	}

	/**
	 * Rasterises the control and registers the image. With no parent paragraph it writes an
	 * absolutely positioned VML rect filled with the image. Otherwise it writes an inline
	 * DrawingML picture.
	 */
	private void writePicture(Element parent, Control c, Map images, Paragraph2 parentParagraph, int ox, int oy) {
		BufferedImage bmap = Control.toImage(c);
		String picId = addImageRel(images, bmap);

		if(parentParagraph == null) { // absolutely positioned shape
			Rectangle r = c.getBounds();
			StringBuffer sb = new StringBuffer();
			sb.append("position:absolute;left:").append(r.x + ox).append(";top:").append(r.y + oy).append(";");
			sb.append("width:").append(bmap.getWidth()).append(";height:").append(bmap.getHeight()).append(";");
			
			Element shape = parent.addElement("w:r").addElement("w:pict").addElement("v:rect");
			shape.addAttribute("style", sb.toString());
			shape.addAttribute("strokecolor", "#ffffff");
			Element fill = shape.addElement("v:fill");
			fill.addAttribute("r:id", picId);
			fill.addAttribute("rotate","t");
			fill.addAttribute("type","tile");
			return;
		}
		// inline drawing within the paragraph
		Element r = parent.addElement("w:r");
		Element rPr = r.addElement("w:rPr");
		rPr.addElement("w:noProof");
		Element draw = r.addElement("w:drawing");
		Element inline = draw.addElement("wp:inline");
		inline.addAttribute("distT", "0");
		inline.addAttribute("distB", "0");
		inline.addAttribute("distL", "0");
		inline.addAttribute("distR", "0");
		Element extend = inline.addElement("wp:extent");
		// Extents are bitmap pixels times 10000, so a 100-pixel-wide bitmap gives cx 1000000.
		extend.addAttribute("cx", "" + (bmap.getWidth()*10000));
		extend.addAttribute("cy", "" + (bmap.getHeight()*10000));
		Element effect = inline.addElement("wp:effectExtent");
		effect.addAttribute("l", "19050");
		effect.addAttribute("t", "0");
		effect.addAttribute("r", "2216");
		effect.addAttribute("b", "0");
		Element docPr = inline.addElement("wp:docPr");
		docPr.addAttribute("id", "1");
		docPr.addAttribute("name", picId + ".png");
		Element cNvGraphicFramePr = inline.addElement("wp:cNvGraphicFramePr");
		Element aGraphicFrameLocks = cNvGraphicFramePr.addElement("a:graphicFrameLocks","http://schemas.openxmlformats.org/drawingml/2006/main");
		aGraphicFrameLocks.addAttribute("noChangeAspect","1");
		Element aGraphic = inline.addElement("a:graphic","http://schemas.openxmlformats.org/drawingml/2006/main");
		Element aGraphicData = aGraphic.addElement("a:graphicData");
		aGraphicData.addAttribute("uri","http://schemas.openxmlformats.org/drawingml/2006/picture");
		Element pic = aGraphicData.addElement("pic:pic","http://schemas.openxmlformats.org/drawingml/2006/picture");
		Element picnvPicPr = pic.addElement("pic:nvPicPr");
		Element piccNvPr = picnvPicPr.addElement("pic:cNvPr");
		piccNvPr.addAttribute("id", "1");
		piccNvPr.addAttribute("name", picId + ".png");		
		picnvPicPr.addElement("pic:cNvPicPr");
		Element picblipFill = pic.addElement("pic:blipFill");
		Element ablip = picblipFill.addElement("a:blip");
		ablip.addAttribute("r:embed", picId);
		ablip.addAttribute("cstate", "print");
		Element astretch = picblipFill.addElement("a:stretch");
		astretch.addElement("a:fillRect");
		Element picspPr = pic.addElement("pic:spPr");
		Element axfrm = picspPr.addElement("a:xfrm");
		Element aoff = axfrm.addElement("a:off");
		aoff.addAttribute("x", "0");
		aoff.addAttribute("y", "0");
		Element aext = axfrm.addElement("a:ext");
		aext.addAttribute("cx", "" + (bmap.getWidth()*10000));
		aext.addAttribute("cy", "" + (bmap.getHeight()*10000));
		Element aprstGeom = picspPr.addElement("a:prstGeom");
		aprstGeom.addAttribute("prst","rect");
		aprstGeom.addElement("a:avLst");
	}
	
	/**
	 * The counter lives in the shared map under "id" and starts from 10, so calls return rId11,
	 * rId12 and so on across the header and the body.
	 */
	private String nextRelId(Map images) {
		Long fidx = (Long)images.get("id");
		if(fidx == null) fidx = new Long(10);
		images.put("id", new Long(fidx.intValue()+1));
		return "rId" + (fidx.intValue() + 1);
	}
	
	/**
	 * Adds an external hyperlink relationship to whichever relsDoc is current and returns its new
	 * id.
	 */
	private String addHyperlinkRel(Map images, String link) {
		Document relsDoc = (Document)images.get("relsDoc");
		Element root = relsDoc.getRootElement();

		String targetId = nextRelId(images);				
		Element relation = root.addElement("Relationship");
		relation.addAttribute("Id", targetId);
		relation.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		relation.addAttribute("Target", link);
		relation.addAttribute("TargetMode", "External");				
		return targetId;
	}
	
	/**
	 * The image is stored in imgs under its relationship id, and the relationship Target is
	 * media/<id>.png, the same name write gives the media entry.
	 */
	private String addImageRel(Map images, BufferedImage bmap) {
		HashMap imgs = (HashMap) images.get("imgs");
		if (imgs == null) {
			imgs = new HashMap();
			images.put("imgs", imgs);
		}
		
		String picId = nextRelId(images);				
		imgs.put(picId, bmap);

		Document relsDoc = (Document)images.get("relsDoc");
		
		Element root = relsDoc.getRootElement();
		Element relation = root.addElement("Relationship");
		relation.addAttribute("Id", picId);
		relation.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		relation.addAttribute("Target", "media/" + picId + ".png");
		return picId;
	}
	
	/**
	 * Writes one w:p into parent. Lines after the first in a run's text become further paragraphs
	 * in parent, and a page break adds a break paragraph after it.
	 */
	private void writeParagraph(Element parent, Paragraph2 para, Map images, boolean insideTable) {
		Element p = parent.addElement("w:p");
		Element pPr = p.addElement("w:pPr");
		// lineSpacing 12 or more is written as beforeLines of lineSpacing/24*100, so 12 gives 50
		// and 24 gives 100.
		if(para.lineSpacing/24.0 >= 0.5) {
			Element pPrSp = pPr.addElement("w:spacing");
			int spLine = (int)(para.lineSpacing/24.0*100);
			pPrSp.addAttribute("w:beforeLines", "" + spLine );
		}
		Element pPrInd = null;
		if(para.indent != 0) {
			pPrInd =  pPr.addElement("w:ind");
			pPrInd.addAttribute("w:left", String.valueOf(para.indent * 15));
		}
		if(para.backColor != null) {
			Element pPrShd = pPr.addElement("w:shd");
			pPrShd.addAttribute("w:fill", ColorParser.toHexString(para.backColor).substring(1));
		}
		if(para.align.equals("center") || para.align.equals("right")) {
			Element pPrJc = pPr.addElement("w:jc");
			pPrJc.addAttribute("w:val", para.align);
		}
		// heading 0 means none. Any other value is written minus one, so 2 becomes 1.
		if(para.heading != 0) {
			Element heading = pPr.addElement("w:outlineLvl");
			heading.addAttribute("w:val", String.valueOf(para.heading - 1));
		}
		// Items from prefixItems, if any, go into the same w:p before the paragraph's own
		// children.
		ArrayList leads = para.prefixItems();
		if(leads != null) {
			for(int i = 0 ; i < leads.size() ; i++) {
				DocNode nd = (DocNode) leads.get(i);
				if(nd instanceof TextElement) {
					writeRun(parent, para, insideTable, p, images, (TextElement)nd);
				} else if(nd instanceof Control)
					writeShape(p, (Control)nd, images, insideTable, para);
			}
		}
		for(int i = 0 ; i < para.children.size() ; i++) {
			DocNode nd = (DocNode) para.children.get(i);
			if(nd instanceof TextElement) {
				writeRun(parent, para, insideTable, p, images, (TextElement)nd);
			} else if(nd instanceof Control)
				writeShape(p, (Control)nd, images, insideTable, para);
		}

		// Pairs with read2, which marks the paragraph before a page break.
		if(para.pageBreak) {
			p = parent.addElement("w:p");
			pPr = p.addElement("w:pPr");
			pPr.addElement("w:windowControl");
			Element pPrJc = pPr.addElement("w:jc");
			pPrJc.addAttribute("w:val", "left");
			Element r = p.addElement("w:r");
			Element br = r.addElement("w:br");
			br.addAttribute("w:type", "page");
		}
	}
	
	/**
	 * Writes the first line of the run's text into p. Each later line is written at once as a new
	 * paragraph in parent, so those paragraphs come before anything from later runs, which still
	 * go into p.
	 */
	private void writeRun(Element parent, Paragraph2 para, boolean insideTable, 
			Element p, Map images, TextElement run) {
		Element r;
		String runStr = run.getText();
		String[] runStrs = null;
		// Only the first line stays in this paragraph. Java's split drops trailing empty strings,
		// so "a\n" gives ["a"] and a trailing newline adds no paragraph, while "a\n\nb" gives
		// ["a", "", "b"]; a run of newlines only (a line break read from docx) gives none.
		if(runStr.indexOf("\n") >= 0) {
			runStrs = runStr.split("\n");
			runStr = runStrs.length > 0 ? runStrs[0] : "";
		}

		// A run with href is wrapped in a w:hyperlink that points at a new external relationship.
		if(run.href.length()>0){
							
			Element h=p.addElement("w:hyperlink");

			h.addAttribute("r:id", addHyperlinkRel(images, run.href));
			if(run.tooltip.length()>0)

				h.addAttribute("w:tooltip", run.tooltip);
			r = h.addElement("w:r");
		}else{
			r = p.addElement("w:r");
		}

		Element rPr, rFonts;
		
		rPr = r.addElement("w:rPr");
		Font font = run.font;
		rFonts = rPr.addElement("w:rFonts");
		rFonts.addAttribute("w:ascii", font.getName());
		rFonts.addAttribute("w:eastAsia", font.getName());
		rFonts.addAttribute("w:hint", "eastAsia");
		// size
		Element rFontSize = rPr.addElement("w:sz");
		// The font size times 1.5 gives half-points, so 16 becomes 24. This is the inverse of the
		// reader's division.
		rFontSize.addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5)));

		Element rFontSizeC = rPr.addElement("w:szCs");
		rFontSizeC.addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5)));
		
		// bold
		if(font.isBold()) {
			Element rFontBold = rPr.addElement("w:b");
		}
		if(font.isItalic()) {
			Element rFontBold = rPr.addElement("w:i");
		}
		if(run.underline > 0) {
			Element rFontU = rPr.addElement("w:u");
			// Codes 1 to 8 map to style names, and any code above 8 falls back to "single".
			rFontU.addAttribute("w:val",UNDERLINE_STYLES[(run.underline > 8 ? 0 : run.underline - 1)]);
			
			if(run.underlineColor != null)
				rFontU.addAttribute("w:color", ColorParser.toHexString(run.underlineColor).substring(1));
		}
		if(run.shadow) {
			Element rFontS = rPr.addElement("w:shadow");
		}
		if(run.strikethrough) {
			Element rFontS = rPr.addElement("w:strike");
		}
		if(run.stress) {
			Element rFontE = rPr.addElement("w:em");
			rFontE.addAttribute("w:val", "dot");
		}
		if(run.backColor != null) {
			Element rFontBG = rPr.addElement("w:shd");
			rFontBG.addAttribute("w:fill", ColorParser.toHexString(run.backColor).substring(1));
		}
		if(run.fontColor != null) {
			Element rFontF = rPr.addElement("w:color");
			rFontF.addAttribute("w:val", ColorParser.toHexString(run.fontColor).substring(1));
		}
		
		String runStrLow = runStr.toLowerCase();
		if(runStrLow.indexOf("#pageno#") >= 0 || runStrLow.indexOf("#pagecount#") >= 0) {
			// Splitting on "#" puts literal text at even indices and tokens at odd indices. "Page
			// #pageNo# of #pageCount#" gives "Page ", a PAGE field, " of " and a NUMPAGES field.
			String[] results = runStr.split("#");
			
			// odd parts are page tokens, written as fields
			for(int i = 0 ; i < results.length ; i++) {
				if(i % 2 == 0) {
					Element t = r.addElement("w:t");
					t.addAttribute("xml:space", "preserve");
					if(results[i].indexOf("\t")>=0)
						results[i]=TextUtils.replace(results[i],"\t","    ");
					t.setText(results[i]);
				} else {
					if(results[i].equalsIgnoreCase("pageNo")) {
						Element fld1 = r.addElement("w:fldChar");
						fld1.addAttribute("w:fldCharType", "begin");
						Element fld2 = r.addElement("w:instrText");
						fld2.setText("PAGE");
						Element fld3 = r.addElement("w:fldChar");
						fld3.addAttribute("w:fldCharType", "end");
					} else if(results[i].equalsIgnoreCase("pagecount")) {
						Element fld1 = r.addElement("w:fldChar");
						fld1.addAttribute("w:fldCharType", "begin");
						Element fld2 = r.addElement("w:instrText");
						fld2.setText("NUMPAGES");
						Element fld3 = r.addElement("w:fldChar");
						fld3.addAttribute("w:fldCharType", "end");
					} else {
						Element t = r.addElement("w:t");
						t.addAttribute("xml:space", "preserve");
						
						// Any other token is rebuilt with its # signs and expanded by
						// expandPageTokens.
						t.setText(DocEngine.expandPageTokens("#" + results[i] + "#", para.doc));
					}
				}
			}
		} else {
			Element t = r.addElement("w:t");
			t.addAttribute("xml:space", "preserve");
			
			// tabs are written as spaces
			if(runStr.indexOf("\t")>=0)
				runStr=TextUtils.replace(runStr,"\t","    ");
			
			t.setText(DocEngine.expandPageTokens(runStr, para.doc));
		}
		if(runStrs != null) { // continue to write lines
			for(int i = 1 ; i < runStrs.length ; i++) {
				// Each further line becomes a paragraph built from a clone of para and a clone of
				// this run holding that line.
				Paragraph2 copy = (Paragraph2)para.clone();
				TextElement t = (TextElement)run.clone();
				t.text = runStrs[i];
				copy.children.add(t);
				writeParagraph(parent, copy, images, insideTable);
			}
		}
	}
}
