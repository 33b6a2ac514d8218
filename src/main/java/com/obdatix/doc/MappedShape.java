/*
 * BaseShape that also carries a label and an attribute map.
 */
package com.obdatix.doc;

import com.hg.swing.BaseShape;

import java.awt.Shape;
import java.util.Map;

public class MappedShape extends BaseShape {
	public String label;
	public Map attributes;

	public MappedShape(String shapeName, Shape shape, int groupId) {
		super(shapeName, shape, groupId);
	}

}
