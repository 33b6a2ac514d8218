/*
 * Rectangle subclass used to look up document regions by position.
 */
package com.obdatix.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * <b>功能说明：</b>表示文档的一个区域矩形<br>
 */
public class RegionRect extends Rectangle {
	
	public RegionRect(Rectangle r){
		super(r);
	}
	
	public static boolean overlaps(ArrayList rects, Rectangle r){
		return false;
	}
	
	/**
	 * Returns the leftmost region with x at or right of the given x whose vertical span meets
	 * y..y+expectHeight, or null. As it scans, it removes every region ending at or above y from
	 * rects; for example, with y=100 a region at y=40 of height 60 is dropped.
	 */
	public static RegionRect findRegionAt(ArrayList rects, int x, int y, int expectHeight){
		RegionRect rtn = null;
		for(int i=0; i<rects.size(); i++){
			RegionRect r = (RegionRect)rects.get(i);
			if(r.x < x || r.y >= y + expectHeight || r.y + r.height <= y){
			}
			else if(rtn == null || rtn.x > r.x){
				rtn = r;
			}
			if(r.y + r.height <= y){
				rects.remove(i);
				i--;
			}
		}
		return rtn;
	}
	
}
