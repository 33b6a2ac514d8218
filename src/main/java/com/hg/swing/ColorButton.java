package com.hg.swing;

import com.talvezo.util.ColorParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button that picks a colour from a popup palette, or none. It shows its icon over a bar of
 * the colour. After a pick, onColorChanged runs and changeListener is told, with the button as
 * the event source; listeners read its name as the attribute key.
 */
public class ColorButton extends JButton {
  private static final Color[] PALETTE = {
      Color.BLACK, new Color(0x993300), new Color(0x333300), new Color(0x003300),
      new Color(0x003366), new Color(0x000080), new Color(0x333399), new Color(0x333333),
      new Color(0x800000), new Color(0xFF6600), new Color(0x808000), new Color(0x008000),
      new Color(0x008080), new Color(0x0000FF), new Color(0x666699), new Color(0x808080),
      new Color(0xFF0000), new Color(0xFF9900), new Color(0x99CC00), new Color(0x339966),
      new Color(0x33CCCC), new Color(0x3366FF), new Color(0x800080), new Color(0x999999),
      new Color(0xFF00FF), new Color(0xFFCC00), new Color(0xFFFF00), new Color(0x00FF00),
      new Color(0x00FFFF), new Color(0x00CCFF), new Color(0x993366), new Color(0xC0C0C0),
      new Color(0xFF99CC), new Color(0xFFCC99), new Color(0xFFFF99), new Color(0xCCFFCC),
      new Color(0xCCFFFF), new Color(0x99CCFF), new Color(0xCC99FF), Color.WHITE };

  public ChangeListener changeListener;
  private Color color;
  private Icon buttonIcon;
  private JComponent popupOwner;

  public ColorButton(Color color) {
    this(color, null);
  }

  /**
   * @param iconName a Resource icon shown over the colour bar, or null for a plain swatch
   */
  public ColorButton(Color color, String iconName) {
    this.color = color;
    if (iconName != null) {
      buttonIcon = Resource.getIcon(iconName);
    }
    super.setIcon(new ColorIcon());
    setMargin(new Insets(2, 2, 2, 2));
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showPalette();
      }
    });
  }

  public Color getColor() {
    return color;
  }

  /**
   * Shows color without telling the listeners.
   */
  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  /**
   * The icon drawn over the colour bar.
   */
  public void setButtonIcon(Icon icon) {
    buttonIcon = icon;
    repaint();
  }

  /**
   * The component under which the palette pops up, instead of the button itself, e.g. when the
   * button sits inside a menu.
   */
  public void setPopupOwner(JComponent owner) {
    popupOwner = owner;
  }

  /**
   * Runs after the user picks a colour, before changeListener is told.
   */
  protected void onColorChanged(Color color) {
  }

  private void pick(Color newColor) {
    setColor(newColor);
    onColorChanged(newColor);
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  private void showPalette() {
    final JPopupMenu popup = new JPopupMenu();
    JPanel grid = new JPanel(new GridLayout(0, 8, 2, 2));
    grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    for (int i = 0; i < PALETTE.length; i++) {
      final Color c = PALETTE[i];
      JButton swatch = new JButton();
      swatch.setBackground(c);
      swatch.setPreferredSize(new Dimension(16, 16));
      swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      swatch.setToolTipText(ColorParser.toHexString(c));
      swatch.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          popup.setVisible(false);
          pick(c);
        }
      });
      grid.add(swatch);
    }
    JButton none = new JButton("无颜色");
    none.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        pick(null);
      }
    });
    JButton more = new JButton("其他颜色...");
    more.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        Color c = JColorChooser.showDialog(ColorButton.this, "颜色", color);
        if (c != null) {
          pick(c);
        }
      }
    });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(none, BorderLayout.NORTH);
    panel.add(grid, BorderLayout.CENTER);
    panel.add(more, BorderLayout.SOUTH);
    popup.add(panel);
    Component owner = popupOwner != null ? popupOwner : this;
    popup.show(owner, 0, owner.getHeight());
  }

  /**
   * The button icon over a 4 pixel bar of the colour; without a button icon, a swatch of the
   * whole size. No colour leaves the bar empty.
   */
  private class ColorIcon implements Icon {
    public int getIconWidth() {
      return buttonIcon != null ? Math.max(buttonIcon.getIconWidth(), 16) : 16;
    }

    public int getIconHeight() {
      return buttonIcon != null ? buttonIcon.getIconHeight() + 4 : 16;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      int w = getIconWidth();
      int h = getIconHeight();
      int barY = y;
      if (buttonIcon != null) {
        buttonIcon.paintIcon(c, g, x, y);
        barY = y + buttonIcon.getIconHeight();
      }
      if (color != null) {
        g.setColor(color);
        g.fillRect(x, barY, w, y + h - barY);
      }
      else {
        g.setColor(Color.GRAY);
        g.drawRect(x, barY, w - 1, y + h - barY - 1);
      }
    }
  }
}
