/*
 * Builds a rectangle outline with straight lines fanning out from its top-left corner, one line
 * per "num" attribute.
 */
package com.obdatix.doc;

import com.talvezo.util.NumberParser;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * 斜线填充元素
 */
public class EleBias extends ExtEle {
    public Shape getShape(Graphics2D g) {
        GeneralPath p = new GeneralPath();
        p.append(new java.awt.Rectangle(0,0,getWidth(),getHeight()),true);
        int num = NumberParser.parseInt(getAttribute("num","1"));
        if (num > 0) {
            // For num=5 this loops twice with divisor 3. It draws lines to width/3 and 2*width/3
            // on the bottom edge and to height/3 and 2*height/3 on the right edge, and then the
            // odd-count diagonal makes five lines in total. Integer division applies.
            for (int i = 1; i <= num / 2; i++) {
                p.moveTo(0,0);
                p.lineTo(getWidth()/(num/2+1)*i,getHeight());
                p.moveTo(0,0);
                p.lineTo(getWidth(),getHeight()/(num/2+1)*i);
            }
            if (num % 2 == 1) {
                p.moveTo(0,0);
                p.lineTo(getWidth(),getHeight());
            }
            return p;
        }

        return p;
    }
}
