package com.hg.xdoc;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * The parameter editor of an image filter plug-in (see XImgFilter.createEditor).
 */
public interface XImgFilterEditor
{
  /** The component shown in the filter dialog. */
  public abstract Component getComp();

  /** The listener is told each time the parameters change. */
  public abstract void setChangeListener(ActionListener l);

  public abstract String getParam();

  public abstract void setParam(String param);
}
