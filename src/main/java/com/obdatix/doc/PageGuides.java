/*
 * Draws the editor's on-screen page: a drop-shadowed white sheet, an optional dotted grid with
 * ruler labels, and corner marks at the margins. Every size comes from the PageSetup in layout and
 * passes through toPixels. toPixels uses the DocEditor's conversion when one is attached and
 * otherwise truncates to int. Each drawing method takes the page's top-left screen position as
 * offsetX and offsetY and adds it to every coordinate.
 */
package com.obdatix.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PageGuides {
  /**
   * Read again on every size call, so assigning a new PageSetup changes all later drawing without
   * building a new object.
   */
  public PageSetup layout;

  private DocEditor doc;

  /**
   * With no editor attached the cast truncates toward zero, so 20.9 becomes 20.
   */
  private int toPixels(double v) {
    if (doc != null)
      return doc.toPixels(v);
    else
      return (int) v;
  }

  public int pageWidth() {
    return toPixels(layout.width);
  }

  public int pageHeight() {
    return toPixels(layout.height);
  }

  public int marginTop() {
    return toPixels(layout.getTopMargin());
  }

  public int marginLeft() {
    return toPixels(layout.getLeftMargin());
  }

  public int marginRight() {
    return toPixels(layout.getRightMargin());
  }

  public int marginBottom() {
    return toPixels(layout.getBottomMargin());
  }

  /**
   * Margins are subtracted in layout units before a single conversion. With truncation, a width of
   * 10.9 and margins of 0.5 give 9 here, but pageWidth() - marginLeft() - marginRight() gives 10.
   */
  public int contentWidth() {
    return toPixels(layout.width - layout.getLeftMargin() -
                    layout.getRightMargin());
  }

  public int contentHeight() {
    return toPixels(layout.height - layout.getTopMargin() -
                    layout.getBottomMargin());
  }

  /**
   * Arm length of the margin corner marks, given as 20 layout units and scaled like every other
   * size.
   */
  public int handleSize() {
    return toPixels(20);
  }

  public PageGuides(DocEditor doc, PageSetup layout) {
    this.layout = layout;
    this.doc = doc;
  }
  public static ArrayList emptyList(){
    return null;
  }

  /**
   *  绘制网格
   *
   * @param g2 Graphics2D
   * @param offsetX int
   * @param offsetY int
   */
  public void drawGrid(Graphics2D g2, int offsetX, int offsetY) {
    // Reads gridType directly from doc, so this method needs an attached editor; a value of 0 or
    // less draws nothing.
    int gridType = doc.gridType;
    if (gridType > 0) {
      String unit = null;
      int pixelgap = 0;
      double unitgap = 0;
      // Types 1 to 3 each choose a spacing before scaling, the ruler value added per line, and a
      // suffix for the labels.
      if (gridType == 1) {
        unit = "0";
        pixelgap = 50;
        unitgap = 5;
      }
      else if (gridType == 2) {
        unit = "cm";
        pixelgap = 37;
        unitgap = 1;
      }
      else if (gridType == 3) {
        unit = "in";
        pixelgap = 48;
        unitgap = 0.5f;
      }
      // Scaled once here; the loops then place lines at multiples of the spacing, starting at 1 so
      // that no line falls on the left or top edge.
      pixelgap = toPixels(pixelgap);

      // The caller's stroke is restored at the end, but the colour and font set below stay on g2.
      Stroke oldStroke = g2.getStroke();
      // The dash array {2} gives alternating two-pixel dashes and gaps.
      g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{2f}, 0f));

      g2.setColor(Color.LIGHT_GRAY);
      g2.setFont(FontManager.getFont("", Font.PLAIN, 10));
      for (int i = 1; i <= pageWidth() / pixelgap; i++) {
        g2.drawLine(offsetX + i * pixelgap, offsetY, offsetX + i * pixelgap,
                    offsetY + pageHeight());
      }
      for (int i = 1; i <= pageHeight() / pixelgap; i++) {
        g2.drawLine(offsetX, offsetY + i * pixelgap, offsetX + pageWidth(),
                    offsetY + i * pixelgap);
      }

      g2.setColor(Color.DARK_GRAY); // 绘制标尺;

      for (int i = 1; i <= pageWidth() / pixelgap; i++) {
        // For type 3, i = 1 gives 0.5, which differs from its rounding of 1, so the label is
        // 0.5in. i = 2 gives 1.0, which equals 1, so the int branch prints 1in.
        if (i * unitgap != Math.round(i * unitgap))
          g2.drawString(String.valueOf(i * unitgap) + unit,
                        offsetX + i * pixelgap - 10, offsetY + 10);
        else
          g2.drawString(String.valueOf( (int) (i * unitgap)) + unit,
                        offsetX + i * pixelgap - 10, offsetY + 10);
      }
      // Left-edge labels sit 5 pixels below each line; only whole values are indented by 2 pixels.
      for (int i = 1; i <= pageHeight() / pixelgap; i++) {
        if (i * unitgap != Math.round(i * unitgap))
          g2.drawString(String.valueOf(i * unitgap) + unit, offsetX,
                        offsetY + i * pixelgap + 5);
        else
          g2.drawString(String.valueOf( (int) (i * unitgap)) + unit, offsetX + 2,
                        offsetY + i * pixelgap + 5);
      }
      g2.setStroke(oldStroke);
    }
  }

  /**
   * 绘制页面阴影
   *
   * @param g2 Graphics2D
   * @param offsetX int
   * @param offsetY int
   */
  public void drawPageShadow(Graphics2D g2, int offsetX, int offsetY) {
    g2.setStroke(new BasicStroke(1));
    // The grey copy is shifted 4 pixels right and down. Filling the white page afterwards covers
    // all of it except a 4-pixel strip on the right and bottom, so this order must stay.
    Rectangle2D.Double rect = new Rectangle2D.Double(offsetX + 4, offsetY + 4,
        pageWidth(), pageHeight());
    g2.setColor(Color.GRAY);
    g2.fill(rect);
    Rectangle2D.Double rect2 = new Rectangle2D.Double(offsetX, offsetY,
        pageWidth(), pageHeight());
    g2.setColor(Color.WHITE);
    g2.fill(rect2);
    g2.setColor(Color.BLACK);
    g2.draw(rect2);
  }

  /**
   * 绘制边距标记
   *
   * @param g2 Graphics2D
   * @param offsetX int
   * @param offsetY int
   */
  public void drawMarginGuides(Graphics2D g2, int offsetX, int offsetY) {
    // Each corner gets two arms of handleSize that meet at the content area's corner and point
    // outward. The arms go left and up at the top-left, right and up at the top-right, left and
    // down at the bottom-left, and right and down at the bottom-right.
    g2.setStroke(new BasicStroke(1));
    g2.setColor(Color.GRAY);
    //绘制左上角的标记
    g2.draw(new Line2D.Double(offsetX + (marginLeft() - handleSize()),
                              offsetY + marginTop(), offsetX + marginLeft(),
                              offsetY + marginTop()));
    g2.draw(new Line2D.Double(offsetX + marginLeft(),
                              offsetY + (marginTop() - handleSize()),
                              offsetX + marginLeft(), offsetY + marginTop()));
    //绘制右上角的标记
    g2.draw(new Line2D.Double(offsetX + (pageWidth() - marginRight()),
                              offsetY + marginTop(),
                              offsetX + (pageWidth() - marginRight() + handleSize()),
                              offsetY + marginTop()));
    g2.draw(new Line2D.Double(offsetX + (pageWidth() - marginRight()),
                              offsetY + (marginTop() - handleSize()),
                              offsetX + (pageWidth() - marginRight()),
                              offsetY + marginTop()));
    //绘制左下角的标记
    g2.draw(new Line2D.Double(offsetX + (marginLeft() - handleSize()),
                              offsetY + (pageHeight() - marginBottom()),
                              offsetX + marginLeft(),
                              offsetY + (pageHeight() - marginBottom())));
    g2.draw(new Line2D.Double(offsetX + marginLeft(),
                              offsetY + (pageHeight() - marginBottom()),
                              offsetX + marginLeft(),
                              offsetY + (pageHeight() - marginBottom() +
                                         handleSize())));
    //绘制右下角的标记    
    g2.draw(new Line2D.Double(offsetX + (pageWidth() - marginRight()),
                              offsetY + (pageHeight() - marginBottom()),
                              offsetX + (pageWidth() - marginRight() + handleSize()),
                              offsetY + (pageHeight() - marginBottom())));
    g2.draw(new Line2D.Double(offsetX + (pageWidth() - marginRight()),
                              offsetY + (pageHeight() - marginBottom()),
                              offsetX + (pageWidth() - marginRight()),
                              offsetY + (pageHeight() - marginBottom() +
                                         handleSize())));

    //绘制页面边框
    Rectangle2D.Double rect = new Rectangle2D.Double(offsetX, offsetY,
        pageWidth(), pageHeight());
    // Drawn last, so the border lies over any arm that reaches the page edge when a margin is
    // narrower than handleSize.
    g2.setColor(Color.BLACK);
    g2.draw(rect);

  }

}
