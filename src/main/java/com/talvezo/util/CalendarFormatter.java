package com.talvezo.util;

import java.util.Calendar;

import com.ibm.icu.util.ChineseCalendar;

/**
 * A date as Chinese lunar calendar text, the format "cld" of TextUtils.formatValue:
 * sexagenary year, lunar month and day, e.g. 2024-01-01 gives "癸卯年冬月二十".
 */
public class CalendarFormatter {
	private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
	private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
	private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String DIGITS = "一二三四五六七八九十";

	private final Calendar calendar;

	public CalendarFormatter(Calendar calendar) {
		this.calendar = calendar;
	}

	/**
	 * The lunar date: year of the 60-year cycle, month ("闰" before a leap month), day
	 * (初一..初十, 十一..二十, 廿一..廿九, 三十).
	 */
	public String toString() {
		ChineseCalendar cc = new ChineseCalendar(calendar.getTime());
		int year = cc.get(ChineseCalendar.YEAR) - 1; // 1..60 in the cycle
		StringBuffer buf = new StringBuffer();
		buf.append(STEMS.charAt(year % 10)).append(BRANCHES.charAt(year % 12)).append("年");
		if (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
			buf.append("闰");
		}
		buf.append(MONTHS[cc.get(ChineseCalendar.MONTH)]).append("月");
		int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
		if (day <= 10) {
			buf.append("初").append(DIGITS.charAt(day - 1));
		} else if (day < 20) {
			buf.append("十").append(DIGITS.charAt(day - 11));
		} else if (day == 20) {
			buf.append("二十");
		} else if (day < 30) {
			buf.append("廿").append(DIGITS.charAt(day - 21));
		} else {
			buf.append("三十");
		}
		return buf.toString();
	}
}
