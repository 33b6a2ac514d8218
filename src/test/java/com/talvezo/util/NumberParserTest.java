/*
 * Tests NumberParser's lenient reading: the leading number of the text is taken, defaults come
 * back for null, empty or non-numeric input, booleans accept words and digits, and toText leaves
 * out a zero fraction.
 */
package com.talvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberParserTest {

	@Test
	public void readsTheLeadingNumberOfText() {
		assertEquals(12.0, NumberParser.parseDouble("12pt"), 0);
		assertEquals(150.0, NumberParser.parseDouble(" 150% ", 100), 0);
		assertEquals(14, NumberParser.parseInt("14.0"));
		// -3.7 becomes -3, so the fraction is cut off toward zero rather than rounded.
		assertEquals(-3, NumberParser.parseInt(Double.valueOf(-3.7)));
	}

	@Test
	public void givesTheDefaultForNonNumbers() {
		assertEquals(7, NumberParser.parseInt("abc", 7));
		assertEquals(5.0, NumberParser.parseDouble(null, 5), 0);
		assertEquals(2.0, NumberParser.parseDouble("", 2), 0);
		// When no default is given, a lone minus sign gives 0.
		assertEquals(0, NumberParser.parseInt("-"));
	}

	@Test
	public void readsBooleansLeniently() {
		assertTrue(NumberParser.parseBoolean("Yes"));
		assertTrue(NumberParser.parseBoolean("1", false));
		assertFalse(NumberParser.parseBoolean("0", true));
		// Text that is neither a yes word nor a no word keeps the given default, here true.
		assertTrue(NumberParser.parseBoolean("maybe", true));
	}

	@Test
	public void writesWholeNumbersWithoutFraction() {
		assertEquals("3", NumberParser.toText(Double.valueOf(3.0)));
		assertEquals("2.5", NumberParser.toText(Double.valueOf(2.5)));
		assertEquals("", NumberParser.toText(null));
	}
}
