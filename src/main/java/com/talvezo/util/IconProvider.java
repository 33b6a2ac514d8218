package com.talvezo.util;

import javax.imageio.ImageIO;

/**
 * Image I/O set up for the host: an applet, which may not write temporary files, configures it
 * with false.
 */
public class IconProvider {
	/**
	 * Whether image reading and writing may keep its stream cache in temporary files (otherwise in
	 * memory).
	 */
	public static void configure(boolean useFileCache) {
		ImageIO.setUseCache(useFileCache);
	}
}
