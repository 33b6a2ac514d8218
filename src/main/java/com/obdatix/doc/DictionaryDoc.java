package com.obdatix.doc;

/**
 * 字典编辑管理器
 */
public class DictionaryDoc extends CanvasElement {
	public DictionaryDoc(DesignerWindow w, DicData proto) {
		super(w, proto);
	}

	/**
	 * Wraps the XDoc in DicData so both constructors share one path.
	 */
	public DictionaryDoc(DesignerWindow w, XDoc proto) {
		this(w, new DicData(proto));
	}

	protected CanvasElement createInstance() {
		return new DictionaryDoc(window, (DicData) prototype.clone());
	}

	protected String getDocType() {
		return "dic";
	}
}
