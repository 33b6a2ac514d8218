package com.hg.doc.outline;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * A predefined constant of docConst.xml: dragging it inserts its value; an element with child
 * elements is a group of further constants.
 */
public class ConstItem extends BaseItem {
	private Element element;
	private String value;

	public ConstItem(Element element, String label, String value, boolean leaf) {
		super(label);
		this.element = element;
		this.value = value;
		this.leaf = leaf;
	}

	public ArrayList children() {
		ArrayList list = new ArrayList();
		for (Iterator it = element.elementIterator(); it.hasNext();) {
			Element el = (Element) it.next();
			list.add(new OutlineNode(new ConstItem(el, el.attributeValue("name"), el.attributeValue("value"),
					!el.elementIterator().hasNext())));
		}
		return list;
	}

	public String text() {
		return value;
	}
}
