package com.obdatix.doc;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Gradient fills by style: a direction (group) and a colour order (variant) over a rectangle.
 */
public class GradientFactory {

	/**
	 * @param r the area to fill
	 * @param group 0 horizontal, 1 vertical, 2 diagonal down, 3 diagonal up, 4 from the centre
	 * @param variant 0 c1 to c2, 1 c2 to c1, 2 c1 to c2 and back, 3 c2 to c1 and back (other
	 *            values count as 0)
	 */
	public static Paint createPaint(Rectangle r, int group, int variant, Color c1, Color c2) {
		Color from = variant == 1 || variant == 3 ? c2 : c1;
		Color to = variant == 1 || variant == 3 ? c1 : c2;
		float[] fractions;
		Color[] colors;
		if (variant == 2 || variant == 3) {
			fractions = new float[] { 0f, 0.5f, 1f };
			colors = new Color[] { from, to, from };
		} else {
			fractions = new float[] { 0f, 1f };
			colors = new Color[] { from, to };
		}
		double x0 = r.getMinX(), y0 = r.getMinY(), x1 = r.getMaxX(), y1 = r.getMaxY();
		if (group == 4) {
			float radius = (float) Math.max(1, Math.hypot(r.getWidth(), r.getHeight()) / 2);
			return new RadialGradientPaint(new Point2D.Double(r.getCenterX(), r.getCenterY()), radius, fractions, colors);
		}
		Point2D start;
		Point2D end;
		if (group == 1) {
			start = new Point2D.Double(x0, y0);
			end = new Point2D.Double(x0, Math.max(y1, y0 + 1));
		} else if (group == 2) {
			start = new Point2D.Double(x0, y0);
			end = new Point2D.Double(Math.max(x1, x0 + 1), Math.max(y1, y0 + 1));
		} else if (group == 3) {
			start = new Point2D.Double(x0, Math.max(y1, y0 + 1));
			end = new Point2D.Double(Math.max(x1, x0 + 1), y0);
		} else {
			start = new Point2D.Double(x0, y0);
			end = new Point2D.Double(Math.max(x1, x0 + 1), y0);
		}
		return new LinearGradientPaint(start, end, fractions, colors);
	}
}
