/*
 * Builds the element's outline by wrapping the named shape, or a plain rectangle, in a wavy
 * border. The result is then scaled and moved to fill the element.
 */
package com.obdatix.doc;

import com.talvezo.util.NumberParser;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * 奖牌元素
 */
public class EleMedallion extends ExtEle {
    public Shape getShape(Graphics2D g) {
        String sname = getAttribute("shape");
        Shape mShape = null;
        if (sname.length() > 0)
            mShape = ImageUtil.parseShape(sname);
        if (mShape == null)
            mShape = new Rectangle(0, 0, getWidth(), getHeight());

        // The defaults are amplitude 0.5 and density 20.
        Shape s = ImageUtil.waveOutline(mShape,
                NumberParser.parseDouble(getAttribute("amplitude", "0.5")), NumberParser.parseInt(getAttribute("density", "20")));

        //缩放到元素大小并移到原点
        Rectangle2D rec = s.getBounds2D();
        // The wave makes the outline larger than the element; for example, bounds 120 wide in a
        // 100-wide element give sx of about 0.83.
        double sx = getWidth() / rec.getWidth();
        double sy = getHeight() / rec.getHeight();

        AffineTransform tr = new AffineTransform();
        tr.scale(sx, sy);
        s = tr.createTransformedShape(s);

        rec = s.getBounds2D();

        // Scaling does not move the bounds to zero, so a separate translate puts their top-left at
        // the origin.
        tr = new AffineTransform();
        tr.translate(-rec.getX(), -rec.getY());
        s = tr.createTransformedShape(s);

        return s;
    }
}
