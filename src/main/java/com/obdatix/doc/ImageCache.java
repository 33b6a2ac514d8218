/*
 * Wraps another IconProvider and keeps its images per key in a HashMap. Once the map holds more
 * than maxSize entries (default 20), it is cleared entirely before the next image is stored, and
 * null results are never kept.
 */
package com.obdatix.doc;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 图片缓存
 */
public class ImageCache implements IconProvider {
	private IconProvider source;
	private int maxSize;
	private HashMap cache = new HashMap();

	public ImageCache(IconProvider source, int maxSize) {
		this.source = source;
		this.maxSize = maxSize;
	}
	
	public ImageCache(IconProvider source) {
		this(source, 20);
	}

	public BufferedImage getImage(Object pane) {
		if (cache.containsKey(pane)) {
			return (BufferedImage) cache.get(pane);
		} else {
			BufferedImage v = source.getImage(pane);
			if (cache.size() > maxSize) {
				cache.clear();
			}
			if (v != null) {
				cache.put(pane, v);
			}
			return v;
		}
	}
}
