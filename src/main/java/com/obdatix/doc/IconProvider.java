package com.obdatix.doc;

import java.awt.image.BufferedImage;

/**
 * Source of the thumbnail image of a list value (library items, shapes, images).
 */
public interface IconProvider {
	BufferedImage getImage(Object value);
}
