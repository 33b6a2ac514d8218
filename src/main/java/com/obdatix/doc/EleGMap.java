/*
 * Draws a map from tile images fetched over HTTP, centered on the "center" attribute ("lat,lng")
 * at the "zoom" level. Labels from the "points" attribute are drawn over it. The tiles are
 * combined into one cached image, which is rebuilt only when the center, zoom or size changes.
 * Coordinates go through a Mercator pixel projection whose world width is 256 << zoom. origin
 * holds the pixel coordinate of the element's top-left corner, and the label positions are
 * measured from it.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;
import com.talvezo.util.UrlStream;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * 在线地图(GoogleMap)
 */
public class EleGMap extends ExtEle {

    private BufferedImage tileImage = null;
    /**
     * These start at zero, and the null tileImage forces the first build anyway.
     */
    private double[] lastParams = new double[]{0, 0, 0, 0, 0};
    private Point origin = new Point(0, 0);
    private int zoom = 10;
    private final static String DEFAULT_SERVER = "http://mt1.google.cn";
    private final static String DEFAULT_LANGUAGE = "zh-CN";

    private Point2D parsePoint(String v) {
        String[] ps = v.split(",");
        return new Point2D.Double(NumberParser.parseDouble((ps.length > 0) ? ps[0] : "0"), NumberParser.parseDouble((ps.length > 1) ? ps[1] : "0"));
    }

    public void paint(Graphics2D g2d) {
        Point2D center = parsePoint(getAttribute("center"));
        double[] params = new double[]{center.getX(), center.getY(), NumberParser.parseDouble(getAttribute("zoom")),
                getWidth(), getHeight(),
        };
        boolean eq = true;
        for (int i = 0; i < params.length; i++) {
            if (lastParams[i] != params[i]) {
                eq = false;
                break;
            }
        }

        // The image is rebuilt when any of the center x, center y, zoom, width or height differs
        // from the last build.
        if (tileImage == null || !eq) {
            setCenter(new Point2D.Double(params[0], params[1]), (int) params[2]);

            tileImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = (Graphics2D) tileImage.getGraphics();
            g.setRenderingHints(g2d.getRenderingHints());
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());

            // o is the pixel offset inside the first tile, and a and b are that tile's column and
            // row.
            Point o = new Point(origin.x % 256, origin.y % 256);
            int a = origin.x / 256;
            int b = origin.y / 256;
            // For width 600, 600.0/256 truncates to 2, so cx is 3 and the loop below fetches
            // columns 0 to 3, which is 4 tiles.
            int cx = (int) (Math.ceil(getWidth()) / 256) + 1; //256
            int cy = (int) (Math.ceil(getHeight()) / 256) + 1;
            String server = getAttribute("server");
            if (server.length() == 0) server = DEFAULT_SERVER;
            String lang = getAttribute("language");
            if (lang.length() == 0) lang = DEFAULT_LANGUAGE;

            for (int y = 0; y <= cy; y++)
                for (int x = 0; x <= cx; x++) {
                    // A tile that fails to load is skipped, so the white fill shows through.
                    BufferedImage tile = getTile(server, lang, a + x, b + y, zoom);
                    if (tile != null)
                        g.drawImage(tile, x * 256 - o.x, y * 256 - o.y, null);
                }

            String[] pt = getAttribute("points").split("\n");
            for (int i = 0; i < pt.length; i++) {
                String[] ps = pt[i].split(",");
                //lat,lng
                if (ps.length > 1) {
                    Point2D ll = parsePoint(ps[0] + "," + ps[1]);

                    Point pp = toPixel(ll);
                    pp.x -= origin.x;
                    pp.y -= origin.y;

                    if (pp.x > 0 && pp.x < getWidth() && pp.y > 0) {
                        //标注在下方绘制
                    }
                }
            }

            g.dispose();
            // Saved only after a rebuild, for the next paint's comparison.
            lastParams = params;
        }

        g2d.drawImage(tileImage, 0, 0, getWidth(), getHeight(), null);

        //points
        String[] pt = getAttribute("points").split("\n");
        // Each line of "points" is lat,lng,text,color,href; only lines with text draw anything.
        g2d.setFont(new Font("", Font.BOLD, 14));
        for (int i = 0; i < pt.length; i++) {
            String[] ps = pt[i].split(",");
            //lat,lng,text,color,href
            if (ps.length > 1) {
                Point2D ll = parsePoint(ps[0] + "," + ps[1]);

                Point pp = toPixel(ll);
                pp.x -= origin.x;
                pp.y -= origin.y;

                // Points on the left or top edge or outside the element are skipped.
                if (pp.x > 0 && pp.x < getWidth() && pp.y > 0 && pp.y < getHeight()) {
                    if (ps.length > 2) {
                        java.awt.Color c = Color.BLACK;
                        if (ps.length > 3)
                            c = ColorParser.parse(ps[3], Color.BLACK);
                        // The baseline sits 6 pixels below the point.
                        Point cp = new Point(pp.x, pp.y + 6);
                        // Four copies offset by one pixel, in the contrast color, form an outline
                        // behind the text.
                        g2d.setColor(ColorParser.contrastColor(c));
                        g2d.drawString(ps[2], cp.x - 1, cp.y - 1);
                        g2d.drawString(ps[2], cp.x + 1, cp.y - 1);
                        g2d.drawString(ps[2], cp.x - 1, cp.y + 1);
                        g2d.drawString(ps[2], cp.x + 1, cp.y + 1);
                        g2d.setColor(c);
                        g2d.drawString(ps[2], cp.x, cp.y);

                        if (ps.length > 4) {
                            Rectangle2D rec = g2d.getFont().getStringBounds(ps[2], g2d.getFontRenderContext());
                            // getY of the string bounds is negative (the ascent), so the link area
                            // covers the glyphs above the baseline.
                            rec.setFrame(cp.x, cp.y + rec.getY(), rec.getWidth(), rec.getHeight());
                            addHref(g2d, rec, ps[4]);
                        }
                    }
                }
            }
        }
    }

    private BufferedImage getTile(String server, String lang, int x, int y, int zoom) {
        BufferedImage img = null;
        try {
            // Any failure to open or decode returns null instead of throwing.
            InputStream input = new UrlStream(server + "/vt/lyrs=m@146000000&hl=" + lang + "&x=" + x + "&y=" + y + "&z=" + zoom).openStream();
            try {
                img = ImageIO.read(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
        }

        return img;
    }

    private void setCenter(Point2D center, int zoom) {
        this.zoom = zoom;
        // The origin is the center's pixel minus half the element size, which puts the center in
        // the middle of the view.
        origin = toPixel(center);
        origin.translate(-getWidth() / 2, -getHeight() / 2);
    }

    private Point toPixel(Point2D center) {
        // The point holds latitude in x and longitude in y, so they are swapped here.
        return new Point(lngToX(center.getY(), this.zoom), latToY(center.getX(), this.zoom));
    }

    private static int lngToX(double lng, int zoom) {
        // At zoom 10, the world is 262144 pixels wide, and longitude 0 maps to 131072.
        return (int) ((lng + 180) * (256 << zoom) / 360);
    }

    private static int latToY(double lat, int zoom) {
        double s = Math.sin(lat * Math.PI / 180);
        // Latitude 0 gives s=0 and log(1)=0, so y is 128 << zoom, the vertical middle of the
        // world.
        return (int) ((128 << zoom) * (1 - Math.log((1 + s) / (1 - s)) / (2 * Math.PI)));
    }
}
