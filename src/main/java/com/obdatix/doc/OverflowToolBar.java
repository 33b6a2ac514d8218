/*
 * Toolbar that keeps whatever does not fit behind a popup button. Each setBounds call first moves
 * every item held in overflowMenu back onto the bar. It then moves trailing items, last first, to
 * the front of the menu until the bar's preferred length plus the button fits the given width or
 * height. Combo boxes and separators are swapped for menu-friendly forms on the way out and
 * restored on the way back. popupHelper links the button to its menu and is asked whether a
 * clicked menu item owns a popup before the menu is closed.
 */
package com.obdatix.doc;

import com.hg.swing.EditableComboBox;
import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Toolbar with overflow menu
 */
public class OverflowToolBar extends JToolBar {
    /**
     * Placed at the end of the bar only while overflowMenu holds items.
     */
    private JButton popupButton;
    private JPopupMenu overflowMenu;
    protected PopupMenuManager popupHelper;
    /**
     * Hides the overflow menu after one of its items is used
     */
   private ActionListener overflowItemListener=new ActionListener() {
       public void actionPerformed(ActionEvent e) {
           JComponent comp = (JComponent) e.getSource();
           if((comp).getParent() instanceof JPopupMenu) {
               if(OverflowToolBar.this.popupHelper.getPopupMenu(comp) == null)
                   (comp.getParent()).setVisible(false);
           }
       }
   };
    public OverflowToolBar() {
        this(HORIZONTAL);
    }
    public OverflowToolBar(int orientation){
        this(null,orientation);
    }
    public OverflowToolBar(String name){
        this(name,HORIZONTAL);
    }
    /**
     * Index 0 is taken each time because adding a component to this bar removes it from the source
     * toolbar, shifting the rest down; the name becomes both names joined by "&".
     */
    public void appendToolBar(JToolBar toolbar){
        this.addSeparator();
        int cnt=toolbar.getComponentCount();
          for(int i=0;i<cnt;i++){
              this.add(toolbar.getComponent(0));
          }
          this.setName(this.getName()+"&"+toolbar.getName());
    }
    /**
     * Sets the orientation of the OverflowToolBar
     * @param orientation int
     */
    public void setOrientation(int orientation) {
        // popupButton is null until the (name, orientation) constructor assigns it, so the icon
        // swap is guarded.
        super.setOrientation(orientation);
        if(popupButton!=null){
            popupButton.setIcon(Resource.getIcon(orientation==VERTICAL?"pop1":"pop2"));
        }
        BoxLayout flow=null;
        // BoxLayout axis 3 is PAGE_AXIS for vertical bars and 2 is LINE_AXIS for horizontal ones,
        // matching the constructor.
        if(orientation == VERTICAL) {
            flow = new BoxLayout(this, 3);
        }
        else {
            flow = new BoxLayout(this, 2);
        }
        this.setLayout(flow);
    }
    /**
     * Every other constructor ends here; this one builds the layout, the menu and the button.
     */
    public OverflowToolBar(String name, int orientation) {
        super(name, orientation);
        popupHelper=new PopupMenuManager();
        BoxLayout flow=null;
        if(orientation == VERTICAL) {
            flow = new BoxLayout(this, 3);
        }
        else {
            flow = new BoxLayout(this, 2);
        }
        this.setLayout(flow);
        this.setRollover(true);
        overflowMenu = new JPopupMenu();
        popupButton = new JButton(Resource.getIcon(orientation==VERTICAL?"pop1":"pop2"));
        // This registration lets overflowItemListener ask popupHelper whether a component has its
        // own popup.
        popupHelper.registerPopupMenu(popupButton, overflowMenu);

        popupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu opens just below the button on a horizontal bar and just to its right
                // on a vertical one.
                if(OverflowToolBar.this.getOrientation() == HORIZONTAL)
                    overflowMenu.show(popupButton, 0,
                        (int) (popupButton.getPreferredSize().getHeight()));
                else
                    overflowMenu.show(popupButton,
                                      (int) (popupButton.getPreferredSize().
                                             getWidth()), 0);
            }
        });
    }

    public void setBounds(int x, int y, int width, int height) {
        // Reflow runs on every call: a new size and items added at an unchanged size both need it.
        //soft errors
        try{
            super.setBounds(x, y, width, height);
        }catch(Exception e){
        }
        int cmp = overflowMenu.getComponentCount();
        if (cmp>0) {
            // The button is taken off first so returning items do not land after it.
            remove(popupButton);
            //add children to this
            cmp=overflowMenu.getComponentCount();
            // Index 0 is taken every time: each step takes that component out of the menu, either
            // by an explicit remove or because add moves it onto this bar.
            for (int i = 0; i < cmp; i++) {
                Component c = overflowMenu.getComponent(0);
                // Wrappers and separators are removed explicitly because something else is added
                // in their place; buttons lose overflowItemListener and act as plain toolbar
                // buttons again.
                if (c instanceof ComboBoxMenu){
                    overflowMenu.remove(c);
                    add(((ComboBoxMenu) c).combo);
                } else if(c instanceof JPopupMenu.Separator) {
                    overflowMenu.remove(c);
                    this.addSeparator();
                }  else {
                    if (c instanceof AbstractButton ) {
                        ( (AbstractButton)
                         c).removeActionListener(overflowItemListener);
                    }
                    this.add(c);
                }
            }

        }
        cmp = this.getComponentCount();
        // Each pass measures along the bar's axis and moves the last remaining component to index
        // 0 of the menu, so menu order matches bar order. Example: five 40-pixel items, width 150,
        // button 20: 200 > 150 moves one, 160 + 20 > 150 moves another, 120 + 20 fits.
        for (int i = cmp; i > 0; i--) {
            int sumW=0; int bounds;
            if(this.getOrientation()==HORIZONTAL){
                sumW=(int)this.getPreferredSize().getWidth();
                if (overflowMenu.getComponentCount() > 0)
                    sumW+=this.popupButton.getSize().width;
                bounds=width;
            }else{
                sumW=(int)this.getPreferredSize().getHeight();
                if (overflowMenu.getComponentCount() > 0)
                    sumW+=this.popupButton.getSize().height;
                bounds=height;
            }
            if (sumW > bounds) {
                Component c = this.getComponent(i-1);

                // Editable combo boxes are wrapped in ComboBoxMenu so they can sit in the menu;
                // the restore loop above unwraps them.
                if (c instanceof EditableComboBox) {
                    this.remove(c);
                    c = new ComboBoxMenu((EditableComboBox) c);
                }

                // A toolbar separator is discarded and replaced by a popup separator at the front
                // of the menu.
                if (c instanceof JToolBar.Separator) {
                    this.remove(c);
                    overflowMenu.add(new JPopupMenu.Separator(), 0);
                } else {
                if(c instanceof AbstractButton)
                    ((AbstractButton) c).addActionListener(overflowItemListener);
                overflowMenu.add(c, 0);
                }
            } else {
                break;
            }
        }
        // The button is added last, after all remaining items.
        if (overflowMenu.getComponentCount()>0) {
            this.add(popupButton);
        }
    }
}
