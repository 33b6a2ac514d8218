package com.hg.swing;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Icons and cursors by bare name. An icon is read from icons/NAME.png or icons/NAME.gif beside
 * this class on the class path; a name without a file gives a blank 16 by 16 icon, so the result
 * is never null and always has an image.
 */
public class Resource {
  public static final int ICON_SIZE = 16;

  private static final HashMap icons = new HashMap();

  private static final String[] EXTENSIONS = { ".png", ".gif" };

  public static synchronized ImageIcon getIcon(String name) {
    ImageIcon icon = (ImageIcon) icons.get(name);
    if (icon == null) {
      URL url = findImage(name);
      icon = url != null ? new ImageIcon(url) : new ImageIcon(
          new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB));
      icons.put(name, icon);
    }
    return icon;
  }

  /**
   * A cursor made from the icon of that name, with its hot spot in the centre. Without an image
   * file, or where the toolkit has no custom cursors, the default cursor is returned.
   */
  public static Cursor getCursor(String name) {
    if (findImage(name) == null) {
      return Cursor.getDefaultCursor();
    }
    try {
      Image image = getIcon(name).getImage();
      Point hotSpot = new Point(image.getWidth(null) / 2, image.getHeight(null) / 2);
      return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
    }
    catch (Exception e) {
      return Cursor.getDefaultCursor();
    }
  }

  private static URL findImage(String name) {
    if (name == null) {
      return null;
    }
    for (int i = 0; i < EXTENSIONS.length; i++) {
      URL url = Resource.class.getResource("icons/" + name + EXTENSIONS[i]);
      if (url != null) {
        return url;
      }
    }
    return null;
  }
}
