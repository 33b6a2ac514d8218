/*
 * Row for one parameter, holding its name, display label, value, type and note; every field starts
 * non-null, and type defaults to "text".
 */
package com.obdatix.doc;

/**
 * 参数行
 */
public class NamedValue {
	/** 参数名 */
	public String name = "";

	/** 参数标题 */
	public String label = "";

	/** 参数值 */
	public String value = "";

	/** 参数类型 */
	public String type = "text";

	/** 参数说明 */
	public String note = "";

	/** 构造参数行 */
	public NamedValue(String name, String value) {
		this(name, value, "");
	}

	/** 构造参数行 */
	public NamedValue(String name, String value, String label) {
		this.name = name;
		this.value = value;
		this.label = label;
	}

	public NamedValue() {
	}

	/**
	 * Name and label separated by a space, or just the name when the label is empty; name "id"
	 * with label "编号" gives "id 编号".
	 */
	public String toString() {
		return name + (label.length() > 0 ? " " + label : "");
	}

	/** 取显示名称 */
	public String getDisplayName() {
		return label.length() > 0 ? label : name;
	}
}	// end class NamedValue
