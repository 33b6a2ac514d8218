/*
 * Paints an analog clock face from the current time, or from a "time" attribute in h:m:s form.
 * Drawing happens on a clipped copy of the graphics, scaled to a 200-unit square. The hands are
 * placed by rotating about the center and then undoing each rotation.
 */
package com.obdatix.doc;

import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Calendar;

/**
 * 时钟元素
 *
 */
public class EleClock extends ExtEle {
    public void paint(Graphics2D g) {
        Calendar ca = Calendar.getInstance();
        // HOUR runs from 0 to 11, which suits a 12-hour dial.
        double hour = ca.get(Calendar.HOUR);
        double minute = ca.get(Calendar.MINUTE);
        double sec = ca.get(Calendar.SECOND);

        String atime = getAttribute("time");
        if (atime.length() > 0) {
            // Each part is parsed on its own; a missing or bad part keeps the system time's value.
            String[] ss = atime.split(":");
            try {
                hour = Integer.parseInt(ss[0]);
            } catch (Exception e) {
            }

            try {
                minute = Integer.parseInt(ss[1]);
            } catch (Exception e) {
            }

            try {
                sec = Integer.parseInt(ss[2]);
            } catch (Exception e) {
            }
        }

        // Transforms and strokes stay on this copy, which is disposed at the end.
        g = (Graphics2D) g.create(0, 0, getWidth(), getHeight());

        final double r = 200.0;
        // Non-square elements stretch the dial into an ellipse.
        g.scale(getWidth() / r, getHeight() / r);

        java.awt.Color c = getColor();
        if (c == null) c = Color.black;
        g.setColor(c);
        g.setStroke(new BasicStroke(2));
        // Draws 12 ticks, 30 degrees apart; every third one is drawn with stroke width 4. Tick
        // length grows with getWeight().
        for (int i = 0; i < 12; i++) {
            g.setStroke(new BasicStroke(i % 3 == 0 ? 4 : 1));
            g.drawLine((int) (r / 2), 0, (int) (r / 2), (int) (r / 20 + getWeight()));
            g.rotate(Math.PI / 6, r / 2, r / 2);
        }

        // The hour hand's fraction of a turn: at 3:30:00 it is (3+0.5)/12, about 0.29, or 105
        // degrees.
        double hour_rad = (hour + minute / 60 + sec / 3600) / 12;
        g.setStroke(new BasicStroke(4));
        g.rotate(Math.PI * 2 * hour_rad, r / 2, r / 2);
        g.drawLine((int) r / 2, (int) r / 2, (int) r / 2, (int) (r * 3 / 10));
        // Rotating back restores the transform, so the next hand starts from 12 o'clock.
        g.rotate(-Math.PI * 2 * hour_rad, r / 2, r / 2);

        double minute_rad = (minute / 60 + sec / 3600);
        g.setStroke(new BasicStroke(2));
        g.rotate(Math.PI * 2 * minute_rad, r / 2, r / 2);
        g.drawLine((int) r / 2, (int) r / 2, (int) r / 2, (int) (r * 2 / 10));
        g.rotate(-Math.PI * 2 * minute_rad, r / 2, r / 2);

        double s_rad = sec / 60;
        g.setStroke(new BasicStroke(1));
        double r2 = r / 60.0;
        g.fill(new java.awt.geom.Ellipse2D.Double(r / 2 - r2, r / 2 - r2, 2 * r2, 2 * r2));
        g.rotate(Math.PI * 2 * s_rad, r / 2, r / 2);
        // The second hand runs from 3r/5, past the center, out to r/10, which gives it a short
        // tail.
        g.drawLine((int) r / 2, (int) (r * 3 / 5), (int) r / 2, (int) (r / 10));
        g.rotate(-Math.PI * 2 * s_rad, r / 2, r / 2);
        g.dispose();
    }

    public Shape getShape(Graphics2D g) {
        return new java.awt.geom.Ellipse2D.Double(0, 0, getWidth(), getHeight());
    }


}
