/*
 * Builds a stripe pattern as a vector outline: a grid of points spaced by the spacing attribute
 * covers the element, an optional image becomes a dark-pixel mask that pushes covered points aside
 * by offset, and buildPath joins the points into open polylines whose direction the type attribute
 * picks. The image is tiled over the grid, so stripes bend wherever the picture is dark. getShape
 * runs these steps in order on each call and keeps no state between calls.
 */
package com.obdatix.doc;

import com.talvezo.util.NumberParser;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class EleStripe extends ExtEle {

  public Shape getShape(Graphics2D g) {
    int offset = NumberParser.parseInt(getAttribute("offset", "1"));// 偏移量
    // A zero offset becomes 1 so masked points do move; negative values are kept and shift the
    // other way.
    offset = (offset == 0 ? 1 : offset);

    Point[][] base = createPointGrid();// 基准点阵

    // 读取图像掩码，当图像掩码不为空时，将基准点阵中被掩码覆盖的点向某个方向偏移下
    boolean[][] mask = readImageMask();
    int type = NumberParser.parseInt(getAttribute("type", "1"));
    if (mask != null && mask.length > 0) {
      for (int y = 0; y < base.length; y++) {
        for (int x = 0; x < base[y].length; x++) {
          // Grid points are in pixels, so the mask maps one image pixel per element pixel and
          // repeats: with a 10-pixel-wide image, x = 24 reads mask column 4.
          int gx = base[y][x].x % mask.length;
          int gy = base[y][x].y % mask[0].length;
          if (mask[gx][gy]) {
            // For diagonal stripes (type 3) dark points move left and down; for every other type
            // they move right and down, by offset on each axis.
            if (type == 3) {
              base[y][x].x -= offset;
              base[y][x].y += offset;
            } else {
              base[y][x].x += offset;
              base[y][x].y += offset;
            }
          }
        }
      }
    }

    return buildPath(base);// 构建路径
  }

  private Shape buildPath(Point[][] base) {
    GeneralPath path = new GeneralPath();
    if (base.length > 0) {
      int type = NumberParser.parseInt(getAttribute("type", "1"));
      // Type 1 draws one polyline per grid row and type 2 one per column; a type outside 1 to 4
      // leaves the path empty.
      if (type == 1) {// 直线
        for (int y = 0; y < base.length; y++) {
          path.moveTo(base[y][0].x, base[y][0].y);
          for (int x = 1; x < base[y].length; x++) {
            path.lineTo(base[y][x].x, base[y][x].y);
          }
        }
      } else if (type == 2) {// 竖线
        for (int x = 0; x < base[0].length; x++) {
          path.moveTo(base[0][x].x, base[0][x].y);
          for (int y = 1; y < base.length; y++) {
            path.lineTo(base[y][x].x, base[y][x].y);
          }
        }
      } else if (type == 3) {// 斜线
        // Down-right diagonals in two passes: the first starts on each left-column row, bottom up,
        // and walks to (y+x, x); the second starts on each later top-row cell and walks to (y,
        // x+y). The first lineTo of each repeats its start point.
        for (int y = base.length - 1; y >= 0; y--) {
          path.moveTo(base[y][0].x, base[y][0].y);
          for (int x = 0; x < base[0].length && x < (base.length - y); x++) {
            path.lineTo(base[y + x][x].x, base[y + x][x].y);
          }
        }
        for (int x = 1; x < base[0].length; x++) {
          path.moveTo(base[0][x].x, base[0][x].y);
          for (int y = 0; y < base.length && y < (base[0].length - x); y++) {
            path.lineTo(base[y][x + y].x, base[y][x + y].y);
          }
        }
      } else if (type == 4) {// 反斜线
        for (int x = 0; x < base[0].length; x++) {
          path.moveTo(base[0][x].x, base[0][x].y);
          for (int y = 0; y < base.length && (x - y) >= 0; y++) {
            path.lineTo(base[y][x - y].x, base[y][x - y].y);
          }
        }

        // Down-left diagonals that start on the right column below the top row: the first step
        // only moves to row y+1, last column, and later steps draw toward the lower left until
        // rows or columns run out.
        for (int y = 0; y < base.length; y++) {
          for (int x = 1; (y + x) < base.length && x < base[y].length; x++) {
            if (x == 1) {
              path.moveTo(base[y + x][base[y].length - x].x, base[y + x][base[y].length - x].y);
            } else {
              path.lineTo(base[y + x][base[y].length - x].x, base[y + x][base[y].length - x].y);
            }
          }
        }
      }
    }
    return path;
  }

  /**
   * 读取图像掩码
   * 
   * @return 暗点掩码
   */
  private boolean[][] readImageMask() {
    String imgUrl = getAttribute("img");
    if (imgUrl.length() > 0) {
      BufferedImage image = ImageUtil.loadImage(null, null, imgUrl, null, null, false);
      if (image != null) {
        boolean[][] mask = new boolean[image.getWidth()][image.getHeight()];
        for (int x = 0; x < image.getWidth(); x++) {
          for (int y = 0; y < image.getHeight(); y++) {
            int argb = image.getRGB(x, y);
            // Gray is a weighted RGB sum divided by 256, then blended toward white by
            // transparency, so a fully transparent pixel counts as 255 and is never dark; below
            // 128 marks a dark pixel.
            int gary = (((argb >> 16) & 0xff) * 77 + ((argb >> 8) & 0xff) * 151 + (argb & 0xff) * 28) >> 8;
            int alpha = (argb >>> 24) & 0xff;
            gary = (gary * alpha + 255 * (255 - alpha)) / 255;
            mask[x][y] = gary < 128;
          }
        }
        return mask;
      }
    }

    return null;
  }

  /**
   * 创建点阵
   * 
   * @return 点阵
   */
  private Point[][] createPointGrid() {
    int spacing = NumberParser.parseInt(getAttribute("spacing", "2"));// 间距
    // Spacing under 2 is raised to 2; a 5×3 element at spacing 2 gives ceil(3/2) = 2 rows of
    // ceil(5/2) = 3 points at x = 0, 2, 4.
    spacing = spacing < 2 ? 2 : spacing;
    int width = getWidth();

    Point[][] grid = new Point[(int) Math.ceil(getHeight() / (double) spacing)][(int) Math.ceil(width / (double) spacing)];
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid[y].length; x++) {
        grid[y][x] = new Point(x * spacing, y * spacing);
      }
    }
    return grid;
  }
}
