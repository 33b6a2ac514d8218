package com.hg.swing;

import java.awt.Shape;

/**
 * A named area of a rendered page: a link, a tooltip, a chart entity or a form input. Kept free
 * of Swing so that server-side rendering can use it.
 */
public class BaseShape {
  /** The link, tooltip or name the area stands for. */
  public String text;

  /** The area on the page, in page coordinates. */
  public Shape shape;

  /** The page the area is on, counted from 0; set by the exporters after printing. */
  public int page;

  /** The group number given at construction; 0 when none. */
  public int groupId;

  public BaseShape(String text, Shape shape) {
    this(text, shape, 0);
  }

  public BaseShape(String text, Shape shape, int groupId) {
    this.text = text;
    this.shape = shape;
    this.groupId = groupId;
  }
}
