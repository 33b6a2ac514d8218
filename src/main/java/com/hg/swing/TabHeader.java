/*
 * Tab header for a JTabbedPane: a label that reads its title from its own tab, and a small close
 * button drawn as a cross. Both find their tab index by calling indexOfTabComponent through
 * reflection with the header itself, so the header must be installed as that tab's component.
 * Clicking the close button selects the tab, then notifies the given listener, or removes the tab
 * when no listener was given.
 */
package com.hg.swing;

import com.talvezo.util.NumberParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

public class TabHeader extends JPanel {
  private final JTabbedPane tabbedPane;

  public TabHeader(final JTabbedPane pane, final ActionListener listener) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.tabbedPane = pane;
    setOpaque(false);
    // getText is overridden rather than set once, so the label always shows the current title of
    // its tab.
    JLabel label = new JLabel() {
      public String getText() {
        try {
          // look up the tab index through reflection
          int index = NumberParser.parseInt(pane.getClass()
              .getMethod("indexOfTabComponent", new Class[] {Component.class
          }).invoke(pane, new Object[] {
              TabHeader.this
          }));
          // -1 means the header is not placed on any tab, and the null text then leaves the label
          // blank. A failed reflective call gives an empty string.
          if (index != -1) {
            return pane.getTitleAt(index);
          }
          return null;
        }
        catch (Exception ex) {
          return "";
        }
      }
    };
    add(label);
    //tabs with close buttons
    add(new CloseButton(this, listener));
  }

  private static class CloseButton extends JButton implements ActionListener {
    private ActionListener listener;
    final TabHeader header;

    public CloseButton(TabHeader header, ActionListener listener) {
      this.header = header;
      this.listener = listener;
      // The button is a fixed 17 by 17 pixels, and paintComponent draws the cross with a 6 pixel
      // margin inside it.
      int size = 17;
      setPreferredSize(new Dimension(size, size));
      setToolTipText("关闭");
      //Make the button look the same for all Laf's
      setUI(new BasicButtonUI());
      //Make it transparent
      setContentAreaFilled(false);
      //No need to be focusable
      setFocusable(false);
      setBorder(BorderFactory.createEmptyBorder());
      //Making nice rollover effect
      setRolloverEnabled(true);
      //Close the proper tab by clicking the button
      addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
      int index = -1;

      try {
        // look up the tab index through reflection
        index = NumberParser.parseInt(header.tabbedPane.getClass()
            .getMethod("indexOfTabComponent", new Class[] {
            Component.class
        }).invoke(header.tabbedPane, new Object[] {
            header
        }));
      }
      catch (Exception ex) {
      }

      if (index != -1) {
        // The tab is selected first, so a listener that acts on the selected tab closes this one.
        header.tabbedPane.setSelectedIndex(index);
        if (listener != null) {
          listener.actionPerformed(e);
        }
        else {
          header.tabbedPane.removeTabAt(index);
        }
      }
    }

    //we don't want to update UI for this button
    public void updateUI() {
    }

    //paint the cross
    protected void paintComponent(Graphics g) {
      // The border is painted only while the mouse is over the button.
      setBorderPainted(getModel().isRollover());
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D) g.create();
      //shift the image for pressed buttons
      if (getModel().isPressed()) {
        // A one-pixel shift gives the cross a pressed look.
        g2.translate(1, 1);
      }
      g2.setStroke(new BasicStroke(2));
      g2.setColor(Color.BLACK);
      if (getModel().isRollover()) {
        g2.setColor(Color.RED);
      }
      int delta = 6;
      // On a 17 pixel button this line runs from (6,6) to (10,10), since 17 minus 6 minus 1 is 10,
      // and the next line draws the other diagonal.
      g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
      g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
      g2.dispose();
    }
  }

}
