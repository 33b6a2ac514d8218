/*
 * Tests ColorParser in both directions: parse reads "#rrggbb", three-digit "#rgb" and color names,
 * and gives back the default for text it cannot read; toHexString writes six lowercase hex digits;
 * contrastColor picks black or white for a background.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import org.junit.Test;

public class ColorParserTest {

	@Test
	public void readsHexAndNames() {
		assertEquals(new Color(0x00aa00), ColorParser.parse("#00AA00"));
		// The short form "#0a0" gives the same color as 00aa00, and the blanks around it are
		// trimmed.
		assertEquals(new Color(0x00aa00), ColorParser.parse(" #0a0 ", null));
		assertEquals(Color.LIGHT_GRAY, ColorParser.parse("lightgray", null));
		assertEquals(Color.GREEN, ColorParser.parse("green", Color.LIGHT_GRAY));
	}

	@Test
	public void givesTheDefaultForUnreadableText() {
		// Hex digits without the leading '#' are not read, so the null default comes back.
		assertNull(ColorParser.parse("FF0000", null));
		assertEquals(Color.RED, ColorParser.parse("#12345", Color.RED));
		assertEquals(Color.RED, ColorParser.parse("#zzzzzz", Color.RED));
		assertEquals(Color.RED, ColorParser.parse("", Color.RED));
	}

	@Test
	public void writesSixDigitHex() {
		// Alpha 10 is dropped: only red, green and blue are written, as 01, 02 and ff.
		assertEquals("#0102ff", ColorParser.toHexString(new Color(1, 2, 255, 10)));
		assertEquals("none", ColorParser.toHexString(null, "none"));
		Color c = new Color(0x123456);
		assertEquals(c, ColorParser.parse(ColorParser.toHexString(c)));
	}

	@Test
	public void contrastsLightWithBlackAndDarkWithWhite() {
		assertEquals(Color.BLACK, ColorParser.contrastColor(Color.YELLOW));
		assertEquals(Color.WHITE, ColorParser.contrastColor(new Color(0, 0, 128)));
	}
}
