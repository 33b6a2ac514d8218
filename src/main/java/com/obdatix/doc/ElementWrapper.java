/*
 * Captures the attribute maps of a shape, its first paragraph and that paragraph's first text
 * element, so a styled node can later be rebuilt around a text key or flattened into one attribute
 * map. Each constructor fills the fields its source provides. build nests a text element in a
 * paragraph and, when a shape was captured, nests that paragraph in a shape, naming every node by
 * getKey. collectAttributes reads the same three fields, so a field left null adds no entries.
 */
package com.obdatix.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * 字符串标签节点，用于存储模板的节点属性
 */
public class ElementWrapper{
	/**
	 * These three stay null until a constructor or setText fills them; build and collectAttributes
	 * test each for null.
	 */
	public Element2 shapeElem = null;
	public Paragraph2 paraElem = null;
	public TextElement textElem = null;
	/**
	 * Shape attribute names read by collectAttributes; href also appears in textAttrNames, and the
	 * text element's value, written later, overwrites the shape's.
	 */
	private static final String[] shapeAttrNames = new String[]{
		"color", "weight", "dashStyle","strokeImg","align","zPosition","valign",//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
		"visible", "sizeType", "fillColor","fillColor2","fillImg","line","gradual",//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
		"bias", "arc", "href","hatt","filter","filterParam","column",//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
		"rotate", "srotate","padding","layoutFlow"//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
		};
	private static final String[] paraAttrNames = new String[]{
		"lineSpacing", "indent", "heading","prefix","breakPage"//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
		};
	private static final String[] textAttrNames = new String[]{
		"fontColor", "backColor", "fontName","fontSize","fontStyle","href"//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$
		};
	
	public ElementWrapper(Paragraph2 p) {
		loadParagraph(p);
	}
	
	/**
	 * Only the paragraph's doc and attribute map are kept: the copy is rebuilt from its map at the
	 * end, so children are not carried over. Only the first TextElement child is captured, and
	 * only through its attribute map.
	 */
	private void loadParagraph(Paragraph2 p){
		paraElem = (Paragraph2)p.createCopy(p.doc);
		for(int i = 0; i < p.children.size(); i++){
			if(p.children.get(i) instanceof TextElement){
				textElem = new TextElement(p.doc, ((TextElement)p.children.get(i)).getAttMap());
				break;
			}
		}
		paraElem = new Paragraph2(paraElem.doc, paraElem.getAttMap());
	}
	
	public ElementWrapper(Control c){
		shapeElem = new Element2(c.doc, c.getAttMap());
		for(int i = 0; i < c.children.size(); i++){
			if(c.children.get(i) instanceof Paragraph2){
				loadParagraph((Paragraph2)c.children.get(i));
				break;
			}
		}
	}

	public ElementWrapper(){
		
	}
	
	public ElementWrapper(TextElement e){
		textElem = new TextElement(e.doc, e.getAttMap());
	}
	
	/** 构造段落 */
	public DocNode build(XDoc doc){
		// Every built node takes the key as className; after setText(doc, "Total"), the text
		// element, the paragraph and any shape are all named Total.
		Paragraph2 p = new Paragraph2(doc);
		p.className = getKey();
		TextElement e = new TextElement(doc);
		e.className = getKey();
		p.children.add(e);
		if(paraElem != null)
			p.setAttMap(paraElem.getAttMap());
		if(textElem != null){
			e.setAttMap(textElem.getAttMap());
		}
		if(shapeElem != null){
			Element2 s = new Element2(doc);
			s.setAttMap(shapeElem.getAttMap());
			s.className = getKey();
			s.children.add(p);
			return s;
		}
		return p;
	}
	
	/**
	 * 获取字符串表达式
	 */
	public String getKey(){
		// Empty text falls through to the shape's class name, and with neither present the key is
		// an empty string.
		if(textElem != null && textElem.text.length() > 0){
			return textElem.text;
		}
		if(shapeElem != null){
			return shapeElem.className;
		}
		return "";
	}
	
	/**
	 * 设置固定文字，同时去除模板表达式
	 * @param key 固定文字
	 */
	public void setText(XDoc doc, String key){
		if(textElem != null){
			// 转换为固定文字，去除表达式
			textElem.text = key;
			textElem.templateAttrs.remove("TEXT");
		}else{
			// With no text element yet, the new one gets only the text and no attributes.
			textElem = new TextElement(doc);
			textElem.text = key;
		}
	}
	
	/**
	 * 收集所有相关的属性
	 */
	public Map collectAttributes(){
		HashMap map = new HashMap();
		if(shapeElem != null){
			HashMap att = shapeElem.getAttMap();
			for(int i = 0; i < shapeAttrNames.length; ++i){
				// Names missing from the source map are still put, with a null value, so the
				// result holds every listed key of each captured element.
				map.put(shapeAttrNames[i], att.get(shapeAttrNames[i]));
			}
		}
		if(paraElem != null){
			HashMap att = paraElem.getAttMap();
			for(int i = 0; i < paraAttrNames.length; ++i){
				map.put(paraAttrNames[i], att.get(paraAttrNames[i]));
			}
			// 段落中使用对齐方式
			map.put("paraAlign", att.get("align"));//$NON-NLS-1$//$NON-NLS-2$
		}
		if(textElem != null){
			HashMap att = textElem.getAttMap();
			for(int i = 0; i < textAttrNames.length; ++i){
				map.put(textAttrNames[i], att.get(textAttrNames[i]));
			}
			// 文字中使用位置对齐
			map.put("textValign", att.get("valign"));//$NON-NLS-1$//$NON-NLS-2$
		}
		return map;
	}
	
	public String toString(){
		return getKey();
	}
}
