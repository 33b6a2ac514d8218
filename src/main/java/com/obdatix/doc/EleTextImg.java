/*
 * Renders text art: the element is split into 8-pixel cells, an image is reduced to eight gray
 * levels, and each cell gets a glyph outline of the text whose size grows with how dark the
 * matching pixel is. Glyph outlines are built once per call at 10 down to 3 points, and the result
 * is one combined path; without an image the path is empty.
 */
package com.obdatix.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * 字符画<br>
 * 
 * 属性：text、img
 */
public class EleTextImg extends ExtEle {

  public Shape getShape(Graphics2D g) {
    String text = getAttribute("text");
    if (text.length() == 0) {
      text = "■";
    }

    Point[][] base = createCellGrid();// 基准网格
    int[][] gray = readImageLevels();// 图像灰度

    GeneralPath path = new GeneralPath();
    // Level i uses a (10 - i)-point font, so darker levels get bigger glyphs; empty text falls
    // back to a single filled square.
    Shape[][] shape = new Shape[8][];// 8级别灰度
    FontRenderContext frc = new FontRenderContext(null, true, true);
    for (int i = 0; i < shape.length; i++) {
      Font font = new Font("", Font.PLAIN, (10 - i));
      GlyphVector gv = font.createGlyphVector(frc, text);
      shape[i] = new Shape[gv.getNumGlyphs()];
      for (int j = 0; j < gv.getNumGlyphs(); j++) {
        shape[i][j] = gv.getGlyphOutline(j);
      }
    }

    if (gray != null && gray.length > 0) {
      AffineTransform af = new AffineTransform();
      int g2d = 0;
      for (int y = 0; y < base.length; y++) {
        for (int x = 0; x < base[y].length; x++) {
          // The image is tiled by taking cell pixel coordinates modulo its size; level 7 (gray 224
          // and up) draws nothing, and the glyph cycles through the text by column, so text "ab"
          // puts a, b, a, ... across a row.
          g2d = gray[base[y][x].x % gray.length][base[y][x].y % gray[0].length];
          af.setToTranslation(base[y][x].x, base[y][x].y + 4);
          if (g2d < 7) {
            path.append(af.createTransformedShape(shape[g2d][x % shape[g2d].length]), false);
          }
        }
      }
      return path;
    }
    return path;
  }

  /**
   * 读取图像灰度等级
   * 
   * @return 灰度等级
   */
  private int[][] readImageLevels() {
    String imgUrl = getAttribute("img");
    if (imgUrl.length() > 0) {
      BufferedImage image = ImageUtil.loadImage(null, null, imgUrl, null, null, false);
      if (image != null) {
        int[][] result = new int[image.getWidth()][image.getHeight()];
        for (int x = 0; x < image.getWidth(); x++) {
          for (int y = 0; y < image.getHeight(); y++) {
            int argb = image.getRGB(x, y);
            int gary = (((argb >> 16) & 0xff) * 77 + ((argb >> 8) & 0xff) * 151 + (argb & 0xff) * 28) >> 8;
            int alpha = (argb >>> 24) & 0xff;
            gary = (gary * alpha + 255 * (255 - alpha)) / 255;
            // Dividing 0 to 255 gray by 32 yields levels 0 to 7; gray 40 gives level 1 and a
            // 9-point glyph.
            result[x][y] = gary / 32;
          }
        }
        return result;
      }
    }

    return null;
  }

  /**
   * 创建字符矩阵
   * 
   * @return 字符矩阵
   */
  private Point[][] createCellGrid() {
    int width = getWidth();

    Point[][] grid = new Point[(int) Math.ceil(getHeight() / 8d)][(int) Math.ceil(width / 8d)];
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid[y].length; x++) {
        grid[y][x] = new Point(x * 8, y * 8);
      }
    }
    return grid;
  }

}
