/*
 * Canvas element for dictionary data: an XDoc is first wrapped in DicData, and copies clone that
 * data under type name dic.
 */
package com.obdatix.doc;

/**
 * 字典编辑管理器
 */
public class DictionaryDoc extends CanvasElement {
	public DictionaryDoc(DocEditor w, DicData proto) {
		super(w, proto);
	}

	public DictionaryDoc(DocEditor w, XDoc proto) {
		this(w, new DicData(proto));
	}

	protected CanvasElement createCopy() {
		return new DictionaryDoc(frame, (DicData) element.clone());
	}

	protected String getTypeName() {
		return "dic";
	}
}
