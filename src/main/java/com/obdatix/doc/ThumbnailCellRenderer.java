/*
 * A JList cell renderer that shows each value as an image from an IconProvider above a centred
 * caption. A single panel is reused for every cell and reconfigured on each call to
 * getListCellRendererComponent. Repaint and property-change notifications are turned into no-ops,
 * because the panel is only used to paint cells.
 */
package com.obdatix.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

class ThumbnailCellRenderer extends JPanel implements ListCellRenderer{
    private final ImageThumbnail thumbnail;
    private final JLabel captionLabel;
    private IconProvider iconProvider;

    public ThumbnailCellRenderer(boolean mark, IconProvider provider){
        super(new BorderLayout());
        thumbnail = new ImageThumbnail(mark);
        iconProvider = provider;
        thumbnail.setBounds(0, 0, 100, 100);
        thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
        thumbnail.setVerticalAlignment(SwingConstants.CENTER);
        add(thumbnail, BorderLayout.CENTER);
        captionLabel = new JLabel();
        captionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(captionLabel, BorderLayout.SOUTH);
        // Every cell is asked for the same 60 by 80 preferred size, whatever its image.
        setPreferredSize(new Dimension(60, 80));
        setBorder(BorderFactory.createEtchedBorder());
    }

    /**
     * A new ImageIcon is built from the provider's image on every call, with nothing cached here.
     * value must be non-null, because toString and getClass are called on it.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
        thumbnail.setIcon(new ImageIcon(iconProvider.getImage(value)));
        // No caption is set when toString still has the default class-name form. The label is then
        // left blank.
        if(!value.toString().startsWith(value.getClass().getName()))
            captionLabel.setText(value.toString());
        else
            captionLabel.setText("");
        // Caption and background follow the list's own selection colours, so selected cells match
        // the list's look.
        captionLabel.setForeground(isSelected?list.getSelectionForeground():list.getForeground());
        setBackground(isSelected?list.getSelectionBackground():list.getBackground());
        return this;
    }

    /**
     * Overridden for performance reasons.
     */
    public void repaint(long tm, int x, int y, int width, int height){
    }

    /**
     * Overridden for performance reasons.
     */
    public void repaint(Rectangle r){
    }

    /**
     * Overridden for performance reasons.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, byte oldValue, byte newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, char oldValue, char newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, short oldValue, short newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, int oldValue, int newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, long oldValue, long newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, float oldValue, float newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, double oldValue, double newValue){
    }

    /**
     * Overridden for performance reasons.
     */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue){
    }
}
