/*
 * Tests TextUtils.formatValue for each kind of format code: d: date patterns, cd and cld Chinese
 * and lunar dates, f: decimal patterns, p percent, cn and rmb Chinese numerals and currency, u
 * upper case, 繁 and 简 script conversion, and map: lookups. It also tests Base64 coding and
 * zero-based spreadsheet column labels.
 */
package com.talvezo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextUtilsTest {
	private Locale locale;

	/**
	 * The default locale is set to US for each test and restored afterwards, because patterns such
	 * as f:#,##0.00 write their grouping and decimal marks by locale.
	 */
	@Before
	public void useUsLocale() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void formatsDates() {
		assertEquals("2024/02/10", TextUtils.formatValue("2024-02-10", "d:yyyy/MM/dd"));
		assertEquals("10:30", TextUtils.formatValue("2024-02-10 10:30:00", "d:HH:mm"));
		assertEquals("二○二四年二月十日", TextUtils.formatValue("2024-02-10", "cd"));
		// The lunar date is expected to be 甲辰年正月初一 for 2024-02-10.
		assertEquals("甲辰年正月初一", TextUtils.formatValue("2024-02-10", "cld"));
	}

	@Test
	public void formatsNumbers() {
		assertEquals("1,234.50", TextUtils.formatValue("1234.5", "f:#,##0.00"));
		assertEquals("50%", TextUtils.formatValue("0.5", "p"));
		assertEquals("一千二百三十四点五", TextUtils.formatValue("1234.5", "cn"));
		assertEquals("壹仟贰佰叁拾肆元伍角", TextUtils.formatValue("1234.5", "rmb"));
		// Text that is not a number comes back unchanged from n.
		assertEquals("abc", TextUtils.formatValue("abc", "n"));
	}

	/** A minus sign is no digit: no group unit (万, 亿) follows 负. */
	@Test
	public void formatsNegativeNumbers() {
		assertEquals("负壹仟贰佰叁拾肆元伍角", TextUtils.formatValue("-1234.5", "rmb"));
		assertEquals("负一千二百三十四", TextUtils.formatValue("-1234", "cn"));
	}

	@Test
	public void formatsText() {
		assertEquals("AB", TextUtils.formatValue("ab", "u"));
		assertEquals("發展", TextUtils.formatValue("发展", "繁"));
		assertEquals("发展", TextUtils.formatValue("發展", "简"));
		// map: takes key=value pairs separated by ';'. A last entry without '=' is what unmatched
		// input gives, as the next line shows.
		assertEquals("2", TextUtils.formatValue("b", "map:a=1;b=2;none"));
		assertEquals("none", TextUtils.formatValue("c", "map:a=1;b=2;none"));
	}

	@Test
	public void base64RoundTripSkipsLineBreaks() {
		byte[] data = "any carnal pleas".getBytes();
		String enc = TextUtils.base64Encode(data);
		assertEquals("YW55IGNhcm5hbCBwbGVhcw==", enc);
		// The line break inserted after eight characters is skipped when decoding.
		assertArrayEquals(data, TextUtils.base64Decode(enc.substring(0, 8) + "\n" + enc.substring(8)));
		assertArrayEquals(new byte[] {(byte) 0xff, 0}, TextUtils.base64Decode(TextUtils.base64Encode(new byte[] {(byte) 0xff, 0})));
	}

	@Test
	public void labelsColumnsFromZero() {
		assertEquals("A", TextUtils.columnLabel(0));
		assertEquals("Z", TextUtils.columnLabel(25));
		assertEquals("AA", TextUtils.columnLabel(26));
		// Labels count like bijective base 26: 26 gives AA, and 702 = 26 + 26*26 is the first
		// three-letter label.
		assertEquals("AAA", TextUtils.columnLabel(702));
	}
}
