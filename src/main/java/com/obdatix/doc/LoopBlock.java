/*
 * A repeating document block that records a layout direction plus its current iteration index and
 * running total width and height, and offers them as named properties. The direction is read from
 * and written back to the attribute map as a one-letter code, and clone builds its copy from that
 * same map.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.util.HashMap;

public class LoopBlock extends Element2 {

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	public static final int OTHER = 2;
	public static final int CENTER = 3;
	/**
	 * Holds one of the four constants above; initIdentity starts it at VERTICAL.
	 */
	public int direction;
	public int index;
	public int totalHeight = 0;
	public int totalWidth = 0;

	public LoopBlock(XDoc doc, HashMap map) {
		super(doc, map);
	}

	public LoopBlock(XDoc doc) {
		super(doc);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "loop";
		direction = VERTICAL;
	}

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		// When the map has no "direction" key, the current direction is left as it is.
		if (map.containsKey("direction")) {
			String direc = AttrUtil.getString(map,"direction", "h");
			if (direc.equals("h")) {
				this.direction = HORIZONTAL;
			} else if (direc.equals("v")) {
				this.direction = VERTICAL;
			} else if(direc.equals("t")||direc.equals("c")){
				this.direction = CENTER;
			}else{
				this.direction = OTHER;
			}
		}
	}

	public HashMap getAttMap() {
		HashMap map = super.getAttMap();
		String direc = "";
		if (direction == HORIZONTAL) {
			direc = "h";
		} else if (direction == VERTICAL) {
			direc = "v";
		}else if(direction == CENTER){
			// CENTER is always written back as "c", so a block read with "t" is saved with "c".
			direc = "c";
		}
		map.put("direction", direc);
		// extraAttributes goes in last, so any key there also named "direction" replaces the value
		// just put.
		map.putAll(extraAttributes);
		return map;
	}

	protected Object getProperty(String name) {
		// Names are matched ignoring case, numbers come back boxed as Long, and any other name
		// goes to the superclass.
		if (name.equalsIgnoreCase("i"))
			return new Long(index);
		if (name.equalsIgnoreCase("totalWidth")) {
			return new Long(totalWidth);
		}
		if (name.equalsIgnoreCase("totalHeight")) {
			return new Long(totalHeight);
		}
		return super.getProperty(name);
	}

	public Object clone() {
		// The copy shares the same doc, and any field that getAttMap does not carry starts fresh
		// in it.
		return new LoopBlock(doc, this.getAttMap());
	}
	
}
