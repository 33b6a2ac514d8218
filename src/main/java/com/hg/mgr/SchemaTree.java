/*
 * A JTree over a DbTreeModel that forwards view and toolbar changes to its VDBMgr and shows an
 * optional popup menu; showPopup does nothing until setPopupMenu has been called.
 */
package com.hg.mgr;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;

public class SchemaTree extends JTree {
  public VDBMgr manager;
  private JPopupMenu popupMenu;

  public SchemaTree(VDBMgr mgr, DbTreeModel model) {
    super(model);
    manager = mgr;
  }
  public void setViewComponent(JComponent comp) {
    manager.setViewComp(comp);
  }
  public void setPopupMenu(JPopupMenu menu) {
    this.popupMenu = menu;
    popupMenu.setInvoker(this);
  }
  public void setToolbar(JToolBar toolbar) {
    manager.setNodeToolbar(toolbar);
  }
  public void showPopup(int x, int y) {
    if(popupMenu != null) {
      popupMenu.show(this, x, y);
    }
  }

}
