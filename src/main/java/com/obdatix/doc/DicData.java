package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.util.HashMap;

/**
 * A dictionary block, tag "dic": evaluated content that goes into the result as a box (mode
 * "rect") or inline (mode "content"); another mode drops it.
 */
public class DicData extends Element2 {
	public String mode;

	public DicData(XDoc doc) {
		super(doc);
	}

	public DicData(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "dic";
		mode = "rect";
	}

	protected DocNode createCopy(XDoc doc) {
		return new DicData(doc, getAttMap());
	}

	public Object clone() {
		return new DicData(doc, getAttMap());
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		mode = AttrUtil.getString(map, "tarType", mode);
		extraAttributes.remove("tarType");
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		map.put("tarType", mode);
		map.putAll(templateAttrs);
		return map;
	}

	/** Readies the evaluated block for placement: its size follows its content. */
	public void prepare() {
		autoSize();
	}
}
