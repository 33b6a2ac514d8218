/*
 * Attaches popup menus to components, preferring setComponentPopupMenu found by reflection.
 * Otherwise it falls back to its own component-to-menu map and a mouse listener that shows the
 * menu on a single right click. getPopupMenu likewise tries the component first and then the map.
 */
package com.hg.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class PopupMenuManager implements MouseListener {
  private HashMap popupMenus = new HashMap();

  public void registerPopupMenu(JComponent component, JPopupMenu menu) {
    try {
      // use the component's own popup menu support when available
      component.getClass().getMethod("setComponentPopupMenu",
                                     new Class[] {popupMenuClass == null ?
                                         (
                                             popupMenuClass = Class.forName(
          "javax.swing.JPopupMenu")) : popupMenuClass
      }).
          invoke(component, new Object[] {menu});
    }
    catch (Throwable e) {
      // Reached when the reflective lookup or call fails for any reason; the menu is then kept
      // here and shown by mouseClicked.
      popupMenus.put(component, menu);
      component.addMouseListener(this);
    }
  }

  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
      try {
        JComponent component = (JComponent)e.getSource();
        JPopupMenu menu = (JPopupMenu)popupMenus.get(component);
        if (component.getParent() instanceof JPopupMenu) {
          // Inside another popup menu, the menu opens at the top-left of that popup's root pane;
          // otherwise it opens above the component, offset by the menu's current height. Any
          // exception, such as no menu registered for the source, is swallowed.
          menu.show( ( (JPopupMenu) component.getParent()).getRootPane(), 0, 0);
        }
        else {
          menu.show(component, 0, -menu.getHeight());
        }
      }
      catch (Exception ex) {}
    }
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }


  public JPopupMenu getPopupMenu(JComponent component) {
    try {
      // prefer the component's own popup menu, else the registered one
      return (JPopupMenu)component.getClass().getMethod("getComponentPopupMenu",
          null).
          invoke(component, null);
    }
    catch (Throwable e) {
      return (JPopupMenu)popupMenus.get(component);
    }
  }

  /**
   * Cache for the JPopupMenu class object, filled on first use by registerPopupMenu.
   */
  static Class popupMenuClass;

}
