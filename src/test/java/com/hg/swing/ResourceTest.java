/*
 * Checks Resource's fallbacks for a missing name. getIcon gives a blank 16 by 16 icon, the same
 * instance on a repeated call, and getCursor gives the default cursor.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Cursor;

import javax.swing.ImageIcon;

import org.junit.Test;

public class ResourceTest {
  @Test
  public void missingImagesGiveABlankIconAndTheDefaultCursor() {
    ImageIcon icon = Resource.getIcon("no-such-icon");
    assertEquals(16, icon.getIconWidth());
    assertEquals(16, icon.getImage().getHeight(null));
    assertSame(icon, Resource.getIcon("no-such-icon"));
    assertSame(Cursor.getDefaultCursor(), Resource.getCursor("no-such-icon"));
  }
}
