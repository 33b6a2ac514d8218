/*
 * Gives one set of bound getters and a setter over a target that may be either an AWT Component or
 * a Rectangle. Each call picks the branch from the target's runtime type.
 */
package com.obdatix.doc;

import java.awt.Component;
import java.awt.Rectangle;

public class ComponentBounds {

  /**
   * The target is public and re-checked on every call, so it can be replaced at any time; any
   * other type, null included, reads as 0 from every getter and is left untouched by setBounds2.
   */
  public Object target;

  public ComponentBounds(Object target) {
    this.target = target;
  }

  public int getX2() {
    int x2 = 0;
    if (target instanceof Component) {
      x2 = ((Component) target).getX();
    }
    else if (target instanceof Rectangle) {
      // Rectangle.getX only widens its int field to double, so this cast loses nothing; the same
      // holds for the other Rectangle getters.
      x2 = (int) ((Rectangle) target).getX();
    }
    return x2;
  }

  public int getY2() {
    int y2 = 0;
    if (target instanceof Component) {
      y2 = ((Component) target).getY();
    }
    else if (target instanceof Rectangle) {
      y2 = (int) ((Rectangle) target).getY();
    }
    return y2;
  }

  public int getWidth2() {
    int w2 = 0;
    if (target instanceof Component) {
      w2 = ((Component) target).getWidth();
    }
    else if (target instanceof Rectangle) {
      w2 = (int) ((Rectangle) target).getWidth();
    }
    return w2;
  }

  public int getHeight2() {
    int h2 = 0;
    if (target instanceof Component) {
      h2 = ((Component) target).getHeight();
    }
    else if (target instanceof Rectangle) {
      h2 = (int) ((Rectangle) target).getHeight();
    }
    return h2;
  }

  public void setBounds2(int x, int y, int w, int h) {
    if (target instanceof Component) {
      ((Component) target).setBounds(x, y, w, h);
    }
    else if (target instanceof Rectangle) {
      ((Rectangle) target).setBounds(x, y, w, h);
    }
  }
}
