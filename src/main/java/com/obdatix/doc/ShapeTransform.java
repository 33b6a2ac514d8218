/*
 * Reshapes outlines: invertX and invertY mirror a shape, and any other name found in a table of
 * template shapes warps the shape to fit inside that template's outline. Unknown names return the
 * shape unchanged. The table is filled once at class load from the dshape resource beside XDoc.
 * Fitting moves the shape and a scaled template into the same box at the origin, rasterises the
 * template edge, then moves each path point in proportion between the edge pixels found on its row
 * or column.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ShapeTransform {
    /**
     * Maps a template name to the Shape parsed from its text; only the static block writes to it.
     */
    private static HashMap shapeTable = new HashMap();

    static {
        try {
            Class xdocClass = XDoc.class;

            BufferedReader reader = new BufferedReader(new InputStreamReader(xdocClass.getResource("dshape")
                    .openStream()));
            String s;
            while ((s = reader.readLine()) != null) {
                // Each line holds a name and shape text, and only the part between the first two
                // commas is parsed; a line without a comma throws and ends loading, keeping the
                // entries read so far, because any error here is swallowed.
                String[] ss = s.split(",");
                shapeTable.put(ss[0], ImageUtil.parseShape(ss[1]));
            }
            reader.close();
        } catch (Throwable e) {
        }
    }

    public static Shape mirror(Shape shape, boolean horizontal) {
        GeneralPath path = new GeneralPath();
        PathIterator iterator = shape.getPathIterator(null);
        while (!iterator.isDone()) {
            // Unused coordinate slots stay zero, so negating every even or odd slot does no harm
            // for shorter segments.
            double[] coords = new double[6];
            int type = iterator.currentSegment(coords);
            for (int i = 0; i < coords.length; i++) {
                if ((i % 2 == 0 && horizontal) || (i % 2 == 1 && !horizontal))
                    coords[i] = -coords[i];
            }
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo((float) coords[0], (float) coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo((float) coords[0], (float) coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo((float) coords[0], (float) coords[1], (float) coords[2], (float) coords[3],
                            (float) coords[4], (float) coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
            }
            iterator.next();
        }
        AffineTransform trans = new AffineTransform();
        // Shifts by the mirrored width or height; for x from 10 to 50, negation gives -50 to -10
        // and the shift of 40 gives -10 to 30.
        if (horizontal)
            trans.translate(path.getBounds2D().getWidth(), 0);
        else
            trans.translate(0, path.getBounds2D().getHeight());
        return trans.createTransformedShape(path);
    }

    public static Shape transform(Shape shape, String type, boolean fit) {
        // type must not be null; fit is passed on as the autoWrap flag of fitToShape.
        if (type.equals("invertX"))
            return mirror(shape, true);
        else if (type.equals("invertY"))
            return mirror(shape, false);
        else if (shapeTable.containsKey(type)) {
            return fitToShape(shape, (Shape) shapeTable.get(type), fit);
        }
        return shape;
    }

    public static Shape fitToShape(Shape shape, Shape template, boolean autoWrap) {
        try {
            AffineTransform trans = new AffineTransform();
            shape.getBounds2D();
            Rectangle2D b0 = shape.getBounds2D();
            // From here shape sits at the origin, and that moved shape is also what a failure
            // returns.
            trans.translate(-b0.getX(), -b0.getY());
            shape = trans.createTransformedShape(shape);

            Rectangle2D b2 = template.getBounds2D();
            trans = new AffineTransform();
            trans.translate(-b2.getX(), -b2.getY());
            template = trans.createTransformedShape(template);
            trans = new AffineTransform();
            // Example: a 100 by 50 shape and a 20 by 10 template scale by 5 on both axes, so both
            // outlines share one box at the origin.
            trans.scale(b0.getWidth() / b2.getWidth(), b0.getHeight() / b2.getHeight());
            template = trans.createTransformedShape(template);

            // the template outline is drawn in white; points are then mapped between its edges
            BufferedImage image = new BufferedImage((int) Math.ceil(b0.getWidth()) + 1,
                    (int) Math.ceil(b0.getHeight()) + 1, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(Color.white);
            g.draw(template);
            GeneralPath path = new GeneralPath();
            // Each control point and end point of every segment is moved separately; the result
            // stays at the origin rather than at the input's position.
            PathIterator iterator = shape.getPathIterator(null);
            while (!iterator.isDone()) {
                double[] coords = new double[6];
                int type = iterator.currentSegment(coords);
                switch (type) {
                    case PathIterator.SEG_MOVETO: {
                        Point point = findEdgePoint(image, coords[0], coords[1], autoWrap);
                        path.moveTo(point.x, point.y);
                        break;
                    }
                    case PathIterator.SEG_LINETO: {
                        Point point = findEdgePoint(image, coords[0], coords[1], autoWrap);
                        path.lineTo(point.x, point.y);
                        break;
                    }
                    case PathIterator.SEG_QUADTO: {
                        Point point = findEdgePoint(image, coords[0], coords[1], autoWrap);
                        Point point1 = findEdgePoint(image, coords[2], coords[3], autoWrap);
                        path.quadTo(point.x, point.y, point1.x, point1.y);
                        break;
                    }
                    case PathIterator.SEG_CUBICTO: {
                        Point point = findEdgePoint(image, coords[0], coords[1], autoWrap);
                        Point point1 = findEdgePoint(image, coords[2], coords[3], autoWrap);
                        Point point2 = findEdgePoint(image, coords[4], coords[5], autoWrap);
                        path.curveTo(point.x, point.y, point1.x, point1.y, point2.x, point2.y);
                        break;
                    }
                    case PathIterator.SEG_CLOSE: {
                        path.closePath();
                        break;
                    }
                }
                iterator.next();
            }
            return path;
        } catch (Throwable e) {
            return shape;
        }
    }

    /**
     * With autoWrap, the point's row is scanned for the leftmost and rightmost white pixel and x
     * is placed proportionally between them; otherwise the point's column is scanned and y is
     * placed the same way.
     */
    private static Point findEdgePoint(BufferedImage image, double x, double y, boolean autoWrap) {
        int x1 = (int) Math.round(x);
        int y1 = (int) Math.round(y);
        Point p = new Point(x1, y1);
        // A point outside the image makes getRGB throw, and the rounded input point is then
        // returned unchanged.
        try {
            int xs = 0, xe = 0;
            if (autoWrap) {
                for (int i = 0; i < image.getWidth(); i++) {
                    // The match is exact, so only fully white pixels count; a row with no white
                    // pixel leaves both ends at 0 and collapses x to 0.
                    if (image.getRGB(i, y1) == Color.WHITE.getRGB()) {
                        xs = i;
                        break;
                    }
                }
                for (int i = image.getWidth() - 1; i >= 0; i--) {
                    if (image.getRGB(i, y1) == Color.WHITE.getRGB()) {
                        xe = i;
                        break;
                    }
                }
                // Example: width 101 with white at 20 and 80, and x1=50, gives 20 + 50*60/101 =
                // 49.7, truncated to 49.
                p.setLocation((int) (xs + (double) (x1 * (xe - xs)) / image.getWidth()), y1);
            } else {
                for (int i = 0; i < image.getHeight(); i++) {
                    if (image.getRGB(x1, i) == Color.WHITE.getRGB()) {
                        xs = i;
                        break;
                    }
                }
                for (int i = image.getHeight() - 1; i >= 0; i--) {
                    if (image.getRGB(x1, i) == Color.WHITE.getRGB()) {
                        xe = i;
                        break;
                    }
                }
                p.setLocation(x1, (int) (xs + (double) (y1 * (xe - xs)) / image.getHeight()));
            }
        } catch (Exception e) {
        }
        return p;
    }
}
