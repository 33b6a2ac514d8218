/*
 * Static factories that each wrap one CustomStroke constructor: from text in a font, from a style
 * number and width, or from a shape and width.
 */
package com.obdatix.doc;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;

import com.hg.jpd.CustomStroke;

public class StrokeFactory{
    public static Stroke createFontStroke(String text, Font font, boolean draw, boolean fill){
        return new CustomStroke(text, font, draw, fill);
    }
    public static Stroke createStyledStroke(int style, float width){
        return new CustomStroke(style, width);
    }
    public static Stroke createShapeStroke(Shape shape, float width){
        return new CustomStroke(shape, width);
    }
}
