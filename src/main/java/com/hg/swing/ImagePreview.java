package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Shows an image scaled down to fit, centred. As a file chooser accessory it listens to the
 * chooser and shows the selected file when it is an image.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
  private BufferedImage image;

  public ImagePreview() {
  }

  public ImagePreview(JFileChooser chooser) {
    setPreferredSize(new Dimension(120, 100));
  }

  /** Shows image, or nothing when null. */
  public void setImage(BufferedImage image) {
    this.image = image;
    repaint();
  }

  public void propertyChange(PropertyChangeEvent e) {
    if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
      File file = (File) e.getNewValue();
      BufferedImage img = null;
      if (file != null && file.isFile()) {
        try {
          img = ImageIO.read(file);
        }
        catch (IOException ex) {
          img = null;
        }
      }
      setImage(img);
    }
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (image == null) {
      return;
    }
    int w = getWidth() - 4;
    int h = getHeight() - 4;
    double scale = Math.min(1.0, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
    int iw = (int) (image.getWidth() * scale);
    int ih = (int) (image.getHeight() * scale);
    g.drawImage(image, (getWidth() - iw) / 2, (getHeight() - ih) / 2, iw, ih, null);
  }
}
