package com.hg.swing;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A menu and toolbar action with a name and an icon. The name is also the tooltip, so a toolbar
 * button that shows only the icon still tells what it does.
 */
public abstract class ToolAction extends AbstractAction {
  protected Object source;

  public ToolAction(String name, Icon icon) {
    this(name, icon, null);
  }

  public ToolAction(String name, Icon icon, Object source) {
    super(name, icon);
    putValue(SHORT_DESCRIPTION, name);
    this.source = source;
  }
}
