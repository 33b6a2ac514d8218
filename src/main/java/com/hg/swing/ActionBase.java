package com.hg.swing;

import java.awt.event.ActionListener;

/**
 * An ActionListener that keeps the object it acts for; subclasses cast source back to it in
 * actionPerformed.
 */
public abstract class ActionBase implements ActionListener {
  protected Object source;

  public ActionBase(Object source) {
    this.source = source;
  }
}
