package com.hg.swing;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * The chart series colours: a fixed palette at one alpha, with jfreechart's default strokes and
 * shapes. The no-argument form is half transparent, for series drawn over each other (areas,
 * bubbles, radar).
 */
public class PaletteDrawingSupplier extends DefaultDrawingSupplier {
  private static final int[] PALETTE = {
      0x4572A7, 0xAA4643, 0x89A54E, 0x80699B, 0x3D96AE, 0xDB843D,
      0x92A8CD, 0xA47D7C, 0xB5CA92, 0xF2C14E, 0x5C5C61, 0x7CB5EC };

  public PaletteDrawingSupplier() {
    this(160);
  }

  public PaletteDrawingSupplier(int alpha) {
    super(palette(alpha), palette(alpha), DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE,
        DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE);
  }

  private static Paint[] palette(int alpha) {
    Paint[] paints = new Paint[PALETTE.length];
    for (int i = 0; i < paints.length; i++) {
      paints[i] = new Color((alpha << 24) | PALETTE[i], true);
    }
    return paints;
  }
}
