/*
 * Defines a document element whose shape, painting and preferred size are delegated to an ExtEle
 * implementation chosen by the element's xname attribute. A static list of DocumentEntry objects
 * holds one entry per extension type, with its implementation class and default attributes, and is
 * parsed once from extele.xml or from a Base64 system property. resolveExtEle matches the name
 * against that list, loads the defaults into attMap and instantiates the class. If no entry
 * matches, it tries the name itself as a class name, and any failure is replaced by an
 * ErrorExtEle. getAttMap merges the defaults under the element's own attributes.
 */
package com.obdatix.doc;

import com.hg.swing.BaseShape;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgConfig;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.talvezo.util.TextUtils;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

// <xele xname="">
public class ExtEleElement extends Element2 {
	/**
	 * Resolved lazily, and stays null until getExtEle runs or setAttMap receives an xname.
	 */
	private ExtEle extEle;
	private DocumentEntry extEleConfig;
	/**
	 * Holds the configured defaults for the current type plus every map passed to setAttMap.
	 */
	private HashMap attMap;

	public static BasicStroke selectionStroke = new BasicStroke();

	public ExtEle getExtEle() {
		// An empty name skips the class-name fallback, so extEle can still be null after this
		// call; autoSize checks for that.
		if (extEle == null)
			resolveExtEle("");
		return extEle;
	}

	protected DocNode createCopy(XDoc doc) {
		return new ExtEleElement(doc, getAttMap());
	}

	public Object clone() {
		return new ExtEleElement(doc, getAttMap());
	}

	public ExtEleElement(XDoc doc, HashMap attMap) {
		super(doc, attMap);
	}

	public ExtEleElement(XDoc doc) {
		super(doc);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "xele";
	}

	public HashMap getAttMap() {
		if (attMap == null)
			loadAttMap();
		// The result is a copy, and the element's own attributes overwrite defaults that have the
		// same key.
		HashMap copy = (HashMap) attMap.clone();
		copy.putAll(super.getAttMap());
		return copy;
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		// Resolving first means loadAttMap resets attMap to the new type's defaults before the
		// given map is laid over them.
		if (map.containsKey("xname"))
			resolveExtEle(AttrUtil.getString(map, "xname", ""));
		if (this.attMap == null)
			loadAttMap();
		this.attMap.putAll(map);
	}

	private void loadAttMap() {
		this.attMap = new HashMap();
		if (extEleConfig != null) {
			for (int i = 0; i < extEleConfig.children.size(); i++) {
				NamedValue nv = (NamedValue) extEleConfig.children.get(i);
				attMap.put(nv.name, nv.value);
			}
			attMap.put("xname", extEleConfig.label);
		}
	}

	private void resolveExtEle(String xname) {
		// The lookup is skipped when the current entry already carries this name, so repeated
		// setAttMap calls do not create the implementation again.
		if (extEleConfig == null || !extEleConfig.label.equals(xname)) {
			this.extEle = null;
			this.extEleConfig = null;
			try {
				loadConfigs();
			} catch (HgException e) {
				ErrorLog.log(HgException.getStackTraceMsg(e));
			}
			for (int i = 0; i < extEleConfigs.size(); i++) {
				DocumentEntry entry = (DocumentEntry) extEleConfigs.get(i);
				// Entries are compared through toString against the name, and the break keeps the
				// first match.
				if (entry.toString().equals(xname)) {
					this.extEleConfig = entry;
					loadAttMap();
					if (extEleConfig.key.length() > 0) {
						try {
							// The entry's key is the implementation class name, and the class is
							// created through its no-argument constructor.
							extEle = (ExtEle) Class.forName(extEleConfig.key).newInstance();
							this.extEle.setEle(this);
						} catch (Throwable e) {
							this.extEle = new ErrorExtEle(xname + "实现类[" + extEleConfig.key + "]实例化失败:" + e.getMessage());
						}
					} else {
						this.extEle = new ExtEle();
						this.extEle.setEle(this);
					}
					break;
				}
			}
		}
		// fall back to treating the name as an implementation class
		if (this.extEle == null && xname.length() > 0) {
			try {
				// The class is loaded without being initialised and must extend ExtEle; otherwise
				// asSubclass throws and the error element is used instead.
				this.extEle = Class.forName(xname, false, ExtEleElement.class.getClassLoader()).asSubclass(ExtEle.class).newInstance();
				this.extEle.setEle(this);
			} catch (Throwable e) {
				this.extEle = new ErrorExtEle("扩展元素[" + xname + "]不可识别");
			}
		}
	}

	protected Shape buildShape(Graphics2D g2) {
		try {
			Shape shape = getExtEle().getShape(g2);
			// The scale makes up for the border inset. Example: with width 100 and lineWidth 5,
			// the horizontal factor is 100 / 90, about 1.11. A line width of 0 leaves the shape
			// unchanged.
			if (shape != null && this.lineWidth != 0) {
				// enlarge the shape to make up for the border inset
				AffineTransform af = new AffineTransform();
				af.scale((double) this.width / (this.width - this.lineWidth * 2), (double) this.height
						/ (this.height - this.lineWidth * 2));
				shape = af.createTransformedShape(shape);
			}
			return (shape == null) ? super.buildShape(g2) : shape;
		} catch (Throwable e) {
			return super.buildShape(g2);
		}
	}

	protected void paintContent(Graphics2D g2, Shape shape) {
		try {
			g2.setStroke(selectionStroke);
			getExtEle().paint(g2);
		} catch (Throwable e) {
			// show the failure message in place of the element
			if (e.getMessage() != null) {
				g2.setColor(Color.red);
				g2.setFont(FontManager.getFont("", 0, TextElement.defaultFontSize));
				g2.drawString(e.getMessage(), 2, TextElement.defaultFontSize + 2);
			}
		}
	}

	/**
	 * Stays null until the first loadConfigs call. Each parse replaces the list, and a failed
	 * parse leaves an empty or partly filled list, which is not loaded again.
	 */
	public static ArrayList extEleConfigs;

	public static ArrayList loadConfigs() throws HgException {
		if (extEleConfigs == null)
			initConfigs();
		return extEleConfigs;
	}

	public static void initConfigs() {
		InputStream in = null;
		// A non-empty doc.sextele property is decoded from Base64 and used as the configuration.
		// If decoding fails the stream stays null, so the configuration file is read instead.
		if (SysMgr.getProperty("doc.sextele", "").length() > 0) {
			try {
				in = new ByteArrayInputStream(TextUtils.base64Decode(SysMgr.getProperty("doc.sextele", "")));
			} catch (Exception e) {
				ErrorLog.log("解码扩展元件配置错误:" + e.getMessage());
			}
		}
		parseConfigStream(in);
	}

	public static void parseConfigStream(InputStream in) {
		extEleConfigs = new ArrayList();
		SAXReader reader = new SAXReader();
		InputStream opened = null;
		try {
			// Only a stream opened here is closed in the finally block; a stream passed in by the
			// caller is left open.
			Document doc = reader.read((in != null) ? in : (opened = openConfig()));
			Element xele = doc.getRootElement();
			List extele_list = xele.selectNodes("extele");
			for (Iterator iterator = extele_list.iterator(); iterator.hasNext();) {
				Element extele = (Element) iterator.next();
				DocumentEntry de = new DocumentEntry();
				de.label = extele.attributeValue("name", "");
				// The caption falls back to the name, and the input type below falls back to
				// "text".
				de.source = extele.attributeValue("caption", de.label);
				de.key = extele.attributeValue("class", "");
				de.children = new ArrayList();
				List type_list = extele.selectNodes("attribute");
				for (Iterator i2 = type_list.iterator(); i2.hasNext();) {
					HashMap atts = XmlWriter.attributesOf((Element) i2.next());
					NamedValue pd = new NamedValue();
					pd.name = AttrUtil.getString(atts, "name", "");
					pd.label = AttrUtil.getString(atts, "caption", "");
					pd.value = AttrUtil.getString(atts, "value", "");
					pd.type = AttrUtil.getString(atts, "inputType", "text");
					pd.note = AttrUtil.getString(atts, "option", "");
					de.children.add(pd);
				}
				extEleConfigs.add(de);
			}
		} catch (Exception e) {
			ErrorLog.log("读取扩展元件配置文件错误:" + e.getMessage());
		} finally {
			if (opened != null) {
				try {
					opened.close();
				} catch (java.io.IOException e) {
				}
			}
		}
	}

	/** The configured extele.xml, else the one shipped next to this class. */
	private static InputStream openConfig() throws java.io.IOException {
		try {
			return HgConfig.getConfIn("doc.extele", "extele.xml");
		} catch (java.io.IOException e) {
			InputStream in = ExtEleElement.class.getResourceAsStream("extele.xml");
			if (in == null) {
				throw e;
			}
			return in;
		}
	}

	public void autoSize() {
		boolean hasControl = false;
		// Any Control child makes the element use the superclass's sizing.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Control) {
				hasControl = true;
				break;
			}
		}
		if (getExtEle() != null) {
			Dimension d = getExtEle().getPreferredSize();
			// The extension's preferred size is used only when at least one of its dimensions is
			// non-zero, the size mode is "autosize" and the element is not fixed-size.
			if (!hasControl && (d.width != 0 || d.height != 0) && this.sizeMode.equals("autosize")
					&& !isFixedSize(this)) {
				width = d.width;
				height = d.height;
			} else {
				super.autoSize();
			}
		} else {
			super.autoSize();
		}
	}

	public void printText(Graphics2D g2, Rectangle2D rect, String text) {
		// Only while printing, the text is recorded with its rectangle mapped through g2's current
		// transform as a link shape; nothing is drawn here.
		if (doc.print != null) {
			Shape shape = g2.getTransform().createTransformedShape(rect);
			doc.print.hrefs.add(new BaseShape(text, shape));
		}
	}
}
