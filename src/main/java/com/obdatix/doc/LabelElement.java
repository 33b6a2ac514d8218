/*
 * Form input element of a document: each input property is kept as a string field, read from and
 * written back to the node's attribute map, and also packed into an item map for rendering. On
 * screen, paintContent builds a Swing component for the input type and prints it inside the padded
 * box. When printing, addPrintItem draws the box without background image or tooltip and registers
 * a MappedShape for the input area. createPart turns the element into filled content using the
 * value stored under /data/<name>, and evaluate replaces the value from a parameter when one is
 * supplied.
 */
package com.obdatix.doc;

import com.hg.jpd.Item;
import com.hg.sql.SqlSession;
import com.talvezo.util.ColorParser;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ResourceExtractor;
import com.talvezo.util.TextUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * 表单输入元素
 */
public class LabelElement extends Element2 {
	/** 类型 */
	public String type;
	/** 取值 */
	public String value;
	/** 选项 */
	public String option;
	
	/**
	 * When false, paintContent draws no input component; it is not part of the attribute map, so
	 * copies built from the map do not take over this element's setting.
	 */
	public boolean visible;
	/** Drawn with the focus mark while a grid editor has it. */
	public boolean focused;
    
    /**
     * Data type text, stored under the dataType key and passed on in the item map.
     */
    public String dataType;
	/** 长度 */
	public String length;
	/** 为true时插入或者修改表单项数据时，必须输入该项数据*/
	public String notNull;
	/** 控制显示时是否显示禁用状态 */
	public String disabled;
	/** 字体属性 */
	public String font;
	/** 格式 */
	public String format;

    /** 参数未提供时的标记值 */
    private static final String NULL_VALUE = "$null$";

    /**
     * The copy is built only from getAttMap, so fields outside that map, such as visible and
     * focused, are not carried over.
     */
    protected DocNode createCopy(XDoc doc)
    {
    	return new LabelElement(doc, getAttMap());
    }
	public LabelElement(XDoc doc, HashMap attMap)
	{
		super(doc, attMap);
	}
	public LabelElement(XDoc doc)
	{
		super(doc);
	}
	
	protected void initIdentity()
	{
		super.initIdentity();
		// Defaults used when an attribute map lacks a key: a text input with an empty value, not
		// required and not disabled.
		bodyText = "input";
		type = "text";
		value = "";
		option = "";
		dataType = "";
		length = "";
		notNull = "false";
		disabled = "false";
		font = "";
		format = "";
		visible = true;
	}
	
	
	public void setAttMap(HashMap attMap)
	{
		super.setAttMap(attMap);
		// Each lookup falls back to the field's current value, so keys absent from the map leave
		// the field as it was.
		type = AttrUtil.getString(attMap, "type", type);
		value = AttrUtil.getString(attMap, "value", value);
		option = AttrUtil.getString(attMap, "option", option);
		length = AttrUtil.getString(attMap, "length", length);
		notNull = AttrUtil.getString(attMap, "notNull", notNull);
		dataType = AttrUtil.getString(attMap, "dataType", dataType);
		disabled = AttrUtil.getString(attMap, "disabled", disabled);
		font = AttrUtil.getString(attMap, "font", font);
		format = AttrUtil.getString(attMap, "format", format);
	}
	
	public HashMap getAttMap()
	{
		HashMap result = super.getAttMap();

		result.put("type", type);
		result.put("value", value);
		result.put("option", option);
		result.put("length", length);
		result.put("notNull", notNull);
		result.put("dataType", dataType);
		result.put("disabled", disabled);
		result.put("font", font);
		result.put("format", format);
		
		
		// Template attributes are added last, so one with the same key as an input property
		// replaces it in the result.
		result.putAll(templateAttrs);
		return result;
	}
	/**生成Item属性*/
	private HashMap buildItemMap() {
		
		HashMap item = new HashMap();
		item.put("option", option);
		item.put("value", value);
		item.put("tooltip", tooltip);
		// The color key is present only when a line color is set, and holds the hex form of that
		// color.
		if (lineColor != null) {
			item.put("color", ColorParser.toHexString(lineColor));
		}	
		item.put("length", length);  
		item.put("notNull", notNull);
		item.put("dataType", dataType);
		item.put("disabled", disabled);
		item.put("font", font);
		item.put("format", format);
		
		return item;
	}
	
    /**打印表单元素*/
    protected void paintContent(Graphics2D g, Shape clip) {
		
		// The check is a substring search in the comma-joined list, so hidden, audio, video and
		// sign types, and any type text found inside that list, draw nothing.
		if (!visible || "hidden,audio,video,sign".indexOf(type) >= 0) {
			return;
		}
		Rectangle rect = getBoxBounds();
		// Insets each side by padding plus the line width truncated to int; with padding 2 and
		// width 1.5, ofs is 3 and a 100x40 box at (10,10) becomes 94x34 at (13,13).
		int ofs = padding + (int)lineWidth;
		rect.setBounds(rect.x+ofs, rect.y+ofs, rect.width-2*ofs, rect.height-2*ofs);

		Item input = new Item(this.name, rect, type, buildItemMap());
		JComponent comp = input.getComp();
		
		// The component gets the inset size at offset (2,2) before Item.printComp draws it;
		// anything thrown while printing is discarded so the rest of the element still paints.
		comp.setBounds(2, 2, rect.width, rect.height);
		try {
			Item.printComp(g, comp);
		} catch (Throwable t) {
		}
	}

	public void addPrintItem(Graphics2D g) {
		String tooltip = this.tooltip;
		// Background image and tooltip are blanked while the base class draws and restored in
		// finally, even if drawing throws, so the base drawing runs without them.
		String oldBackground = fillImage;
		fillImage = "";
		this.tooltip = "";
		try {
			super.addPrintItem(g);
		}
		finally {
			fillImage = oldBackground;
			this.tooltip = tooltip;
		}

        //加入打印列表
		if (!DocEngine.isVisible(this)) {
			return;
		}
		if (doc.print != null) {
			
			Rectangle rect = getBoxBounds();
			// Math.ceil here, unlike the cast in paintContent: stroke 1.5 gives padding+2, not
			// padding+1.
			int offset = padding+(int)Math.ceil(lineWidth);
			
			// Position comes from the graphics transform's translation, where the caller has moved
			// the origin, not from the box's own x and y; only width and height come from the box.
			rect.x = (int)g.getTransform().getTranslateX();
			rect.y = (int)g.getTransform().getTranslateY();
			
			rect.x += doc.intScale(offset);
			rect.y += doc.intScale(offset);
			// With offset 4 and a 100-wide box, width becomes intScale(93): the inset removed on
			// both sides plus one pixel, then scaled.
			rect.width = doc.intScale(rect.width - 2*offset+1);
			rect.height = doc.intScale(rect.height - 2*offset+1);

			// The shape carries the element name, the input type as label and the same item map
			// used on screen, and is queued in doc.print.inputs.
			MappedShape shape = new MappedShape(this.name, rect, 0);
            shape.label = type;
            shape.attributes = buildItemMap();

            doc.print.inputs.add(shape);
        }
	}
	
	public Object clone()
	{
		return new LabelElement(doc, getAttMap());
	}
	//按类型把表单元素转换为填入数据后的节点
	public static DocNode createPart(XDoc doc, LabelElement rectItem, boolean asEffectNode) throws HgException
	{
		DocNode result = null;
		// Values are read from the data of doc at /data/<name>, while every new node is created in
		// rectItem's own document.
		if(rectItem.type.equals("image") || rectItem.type.equals("sign"))
		{
			ImageElement imgResult = new ImageElement(rectItem.doc, rectItem.getAttMap());
			imgResult.src = doc.getXVal("/data/"+rectItem.name, "", false);
			imgResult.displayMode = ImageElement.FIELD_DISPLAY_MODE;
			result = imgResult;
		}
		else if(rectItem.type.equals("file"))
		{
			String imgsrc = doc.getXVal("/data/"+rectItem.name, "", false);
			// Only a value with ;base64, after its first character is decoded; the text before the
			// marker goes to ResourceExtractor.getFormatName.
			int iBase64Pos = imgsrc.indexOf(";base64,");
			if(iBase64Pos > 0)
			{
				String formatName = ResourceExtractor.getFormatName(imgsrc.substring(0, iBase64Pos));
				// If ImageIO has a reader for that format the value becomes an autosized image;
				// otherwise the bytes after the 8-character marker are loaded as a document whose
				// paragraphs, then shapes, become children of a box copying the element's
				// attributes, with DocLoader's error document used if loading fails.
				boolean isImage = ImageIO.getImageReadersByFormatName(formatName).hasNext();			
				if(isImage)
				{
					ImageElement imgResult = new ImageElement(rectItem.doc, rectItem.getAttMap());
					imgResult.src = imgsrc;
					imgResult.sizeMode = "autosize";
					result = imgResult;
					
				}
				else
				{
					XDoc xdoc;
					
					result = new Element2(rectItem.doc, rectItem.getAttMap());
					try {
						xdoc = DocIO.load(new ByteArrayInputStream(TextUtils.base64Decode(imgsrc.substring(iBase64Pos+8))), formatName);
						
					} catch (Exception e) {
						xdoc = DocLoader.errorDocument(e);
					}
					result.children.addAll(xdoc.paraList);
					result.children.addAll(xdoc.shapeList);
				}
			} 
			else
			{
				// Without a base64 marker the result is an empty box with the element's
				// attributes.
				result = new Element2(rectItem.doc, rectItem.getAttMap());
			}
		}
		else if(rectItem.type.equals("html"))
		{
			Element2 boxEle = new Element2(rectItem.doc);
			try{
				// The HTML string is parsed into a document whose paragraphs then shapes are added
				// to a plain box; on failure the error document's content is used instead, and
				// either way setDoc runs after the children are added.
				XDoc xdoc = HtmlReader.read(
					new StringReader(
					doc.getXVal("/data/"+rectItem.name, "", false)));
				boxEle.children.addAll(xdoc.paraList);
				boxEle.children.addAll(xdoc.shapeList);
				boxEle.setDoc(rectItem.doc);
			}catch(Exception ee)
			{
				XDoc errDoc = DocLoader.errorDocument(ee);
				boxEle.children.addAll(errDoc.paraList);
				boxEle.children.addAll(errDoc.shapeList);
				boxEle.setDoc(rectItem.doc);
			}
			result = boxEle;
		}
		else if(rectItem.type.equals("button"))
		{
			// Buttons become an empty text element with no value.
			result = new TextElement(rectItem.doc);
		} else
		{
			TextElement textEle = new TextElement(rectItem.doc);
			textEle.text = doc.getXVal("/data/"+rectItem.name, "", false);
			// The font string is semicolon-separated key=value entries; e.g.
			// name=Serif;size=14;style=bold underline gives Font("Serif", BOLD, 14) with underline
			// set. Entries without = and unknown keys are skipped, and a size that is not an
			// integer keeps 12.
			String[] fontPiece = rectItem.font.split(";");
			String name = ""; 
			int style = java.awt.Font.PLAIN, size = 12;
			Color color = Color.BLACK;
			for(int i = 0; i < fontPiece.length; i++)
			{
				String[] valueDef = fontPiece[i].split("=");
				if(valueDef.length > 1)
				{
				if(valueDef[0].equals("name"))
				{
				name = valueDef[1];	
				}
				else if(valueDef[0].equals("size"))
				{
					try{
					size = Integer.parseInt(valueDef[1]);	                       
					}catch(Exception e){}			
				}
				else if(valueDef[0].equals("color"))
				{
				// Color.BLACK is the fallback passed here, as a font string with no color entry
				// leaves black.
				color = ColorParser.parse(valueDef[1], Color.BLACK);
				}
				else if(valueDef[0].equals("style"))
				{
				if(valueDef[1].indexOf("italic") >= 0)
				{
				style |= java.awt.Font.ITALIC;
				}
				if(valueDef[1].indexOf("bold") >= 0)
				{
				style |= java.awt.Font.BOLD;
				}
				if(valueDef[1].indexOf("underline") >= 0)
				{
				textEle.underline = 1;
				}
				}
				}
			}
			textEle.font = new Font(name, style, size);
			textEle.fontColor = color;
			textEle.format = rectItem.format;

			// As an effect node the text is wrapped in a paragraph inside a box that carries the
			// element's attribute map.
			if (asEffectNode) {
				Element2 box = new Element2(rectItem.doc, rectItem.getAttMap());
				Paragraph2 pa = new Paragraph2(rectItem.doc);
				pa.children.add(textEle);
				box.children.add(pa);
				return box;
			}
			return textEle;
		}
		
		
		return result;
	}
	
    /**替换元素中参数引用*/
    public DocNode evaluate(SqlSession binding) throws HgException
    {
        LabelElement result = (LabelElement)super.evaluate(binding);

        // The sentinel default separates a missing parameter from one given as an empty string,
        // which still overwrites the value on the copy returned by super.evaluate.
        String value = doc.getParam(this.name, NULL_VALUE, binding);
        //只有提供了参数时才覆盖取值
        if(!value.equals(NULL_VALUE))
        {
            result.setAttribute("value", value);
        }        

        return result;
    }

}
