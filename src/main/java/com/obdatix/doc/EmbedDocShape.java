/*
 * Document node that embeds another document, taken from a location (url) or from an XDoc held in
 * memory. Attributes move between the public fields and the attribute map through setAttMap and
 * getAttMap, and clone and createCopy rebuild from that map. evaluate either runs the embedded
 * document with parameters or loads it as it is, then places its paragraphs and shapes as children
 * of a new Element2 in the result document.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;
import com.talvezo.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;

// 嵌入文档
public class EmbedDocShape extends Element2 {
	public String url;
	public String format;
	public String param;
	public String tarType; // 渲染类型
	public String run; // 是否执行嵌入文档
	public XDoc embeddedDoc;
	/**
	 * Set to null by setAttMap whenever a "src" attribute arrives.
	 */
	public BufferedImage image = null;

	@Override
	protected DocNode createCopy(XDoc doc) {
		// Only attribute-held state is copied; embeddedDoc and image are not.
		return new EmbedDocShape(doc, getAttMap());
	}

	public EmbedDocShape(XDoc doc, HashMap attMap) {
		super(doc, attMap);
	}

	@Override
	protected void initIdentity() {
		super.initIdentity();
		bodyText = "cdoc";
		url = "";
		format = "";
		param = "";
		tarType = "rect";
		cache = null;
		run = "true";
	}

	public EmbedDocShape(XDoc doc) {
		super(doc);
	}

	@Override
	public void setAttMap(HashMap attMap) {
		super.setAttMap(attMap);
		url = AttrUtil.getString(attMap, "url", url);
		// "src" is read after "url", so when both are present "src" wins.
		url = AttrUtil.getString(attMap, "src", url);
		if (attMap.containsKey("src")) {
			image = null;
		}
		format = AttrUtil.getString(attMap, "format", format);
		param = AttrUtil.getString(attMap, "param", param);
		tarType = AttrUtil.getString(attMap, "tarType", tarType);
		run = AttrUtil.getString(attMap, "run", run);
	}

	@Override
	public HashMap getAttMap() {
		HashMap ret = super.getAttMap();
		// The location is written back only under "src"; a "url" read from the file is not kept.
		ret.remove("url");
		ret.put("src", url);
		ret.put("format", format);
		ret.put("param", param);
		ret.put("tarType", tarType);
		ret.put("run", run);
		ret.putAll(templateAttrs);
		return ret;
	}

	public Object clone() {
		EmbedDocShape ret = new EmbedDocShape(doc, getAttMap());
		if (embeddedDoc != null) {
			try {
				// Round-trips through the DOM to get an independent copy; if that fails the clone
				// shares the same embedded document.
				ret.embeddedDoc = XmlWriter.parse(XmlWriter
						.toDom(embeddedDoc));
			} catch (Exception e) {
				ret.embeddedDoc = embeddedDoc;
			}
		}
		return ret;
	}

	// 解析name=value形式的参数,值可能含换行
	public static void parseParams(HashMap ret, String params) {
		// An empty string leaves the map unchanged.
		if (params.length() > 0) {
			String[] args = params.split("\n");
			String curParam = null;
			for (int i = 0; i < args.length; i++) {
				// A line counts as a new parameter only when '=' is past index 0; "a=1\nb=2\nx"
				// gives a="1" and b="2\nx", and lines before the first parameter are dropped.
				if (args[i].indexOf("=") > 0) {
					curParam = args[i].substring(0, args[i].indexOf("="));
					ret.put(curParam, XmlUtil.attDecode(args[i]
							.substring(args[i].indexOf("=") + 1)));
				} else if (curParam != null) {
					// Continuation lines are appended without attDecode, unlike the first line of
					// a value.
					ret.put(curParam, ret.get(curParam) + "\n" + args[i]);
				}
			}
		}
	}

	@Override
	public DocNode evaluate(SqlSession params) throws HgException {
		EmbedDocShape ret = (EmbedDocShape) super.evaluate(params);
		ret.embeddedDoc = embeddedDoc;
		XDoc cdoc = null;
		Element2 ele = null;
		// With neither a location nor an in-memory document, the result is a plain element
		// carrying only the attributes.
		if (ret.url.length() <= 0 && ret.embeddedDoc == null) {
			ele = new Element2(DocEngine.getResultDoc(params),
					ret.getAttMap());
		} else {
			// 执行查询
			HashMap paramVals = (HashMap) doc.paramVals.clone();
			// The document's parameters are copied before being overridden, so the entries added
			// here do not leak into doc.paramVals.
			parseParams(paramVals, ret.param);
			// These use this node's width and height, not those of the evaluated copy.
			paramVals.put("_width", String.valueOf(width));
			paramVals.put("_height", String.valueOf(height));
			if (!isStandalone(this)) {
				paramVals.put("_txt", this.toString());
				// The children are wrapped in an unnamed element so they serialize as one piece;
				// the fixed offsets then cut that string.
				Element2 fc = new Element2(doc);
				fc.name = "";
				fc.children.addAll(this.children);
				String subXdoc = XmlWriter.toElement(fc).asXML();
				paramVals.put("_xdoc",
						subXdoc.substring(6, subXdoc.length() - 7));
			}

			// Reads the run value of this node, not that of the evaluated copy; an unparsable
			// value counts as true.
			if (NumberParser.parseBoolean(run, true)) {
				// 当场执行
				XDoc oldResultDoc = DocEngine.getResultDoc(params);
				try {
					if (ret.url.length() == 0) {
						cdoc = DocEngine.execute(params, ret.embeddedDoc,
								paramVals);
					} else {
						cdoc = DocEngine.execute(params, DocLoader.load(
								ret.url, format), paramVals);
					}
				} catch (Exception e) {
					// Any failure becomes an error document, so evaluation continues and shows the
					// error in place.
					cdoc = DocLoader.errorDocument(e);
				}
				// Execution runs within the same session, so the current and result documents are
				// set back for the rest of this document's evaluation.
				DocEngine.setCurrentDoc(params, doc);
				DocEngine.setResultDoc(params, oldResultDoc);
			} else {
				// 直接加载
				try {
					if (ret.url.length() == 0) {
						cdoc = ret.embeddedDoc;
					} else {
						cdoc = DocLoader.load(ret.url, format);
					}
				} catch (Exception e) {
					cdoc = DocLoader.errorDocument(e);
				}
			}

			ele = new Element2(DocEngine.getResultDoc(params),
					ret.getAttMap());
			ele.children.clear();
			// Paragraphs come before shapes in the new child list.
			ele.children.addAll(cdoc.paraList);
			ele.children.addAll(cdoc.shapeList);

			DocLoader.finishLayout(ele);
		}
		ele.autoSize();
		ele.setDoc(DocEngine.getResultDoc(params));
		return ele;
	}
}
