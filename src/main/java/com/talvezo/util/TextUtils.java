package com.talvezo.util;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Various static string functions.
 */
public class TextUtils {
	/**
	 * A constant for empty string
	 */
	public static String emptyString = "";

	private static volatile SecureRandom secureRandom = null;

	/**
	 * Base64 alphabet, '=' being the padding character
	 */
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

	/**
	 * Reverse lookup of the base64 alphabet, -1 for characters outside it
	 */
	private static byte[] base64Values = new byte[256];

	static {
		// Every entry starts at -1, '=' included, so padding and characters outside the alphabet
		// read as invalid. The table covers char values below 256 only.
		for (int i=0; i<256; i++) {
			base64Values[i] = -1;
		}
		for (int i='A'; i<='Z'; i++) {
			base64Values[i] = (byte)(i-'A');
		}
		for (int i='a'; i<='z'; i++) {
			base64Values[i] = (byte)(26+i-'a');
		}
		for (int i='0'; i<='9'; i++) {
			base64Values[i] = (byte)(52+i-'0');
		}
		base64Values['+'] = 62;
		base64Values['/'] = 63;
	}

	/**
	 * Replace all in a string
	 */
	public static String replace(String input, String oldStr, String newStr)
	{
		return replaceAllFrom(input, new String[]{oldStr}, new String[]{newStr}, 0);
	}
	
	/**
	 * Replace all in a string, starting at the given index
	 */
	public static String replaceFrom(String input, String oldStr, String newStr, int startIndex)
	{
		return replaceAllFrom(input, new String[]{oldStr}, new String[]{newStr}, startIndex);
	}	
	
	/**
	 * Replace all in a string
	 */
	public static String replaceAll2(String input, String[] oldStrings, String[] newStrings)
	{
		return replaceAllFrom(input, oldStrings, newStrings, 0);
	}
	
	/**
	 * Replace all in a string, starting at the given index
	 */
	public static String replaceAllFrom(String input, String[] oldStrings, String[] newStrings, int startIndex)
	{
		StringBuffer buf = new StringBuffer();
		int p = 0;
		// Text before startIndex is still copied unchanged, since p starts at 0.
		for (int j=startIndex; j <input.length();) {
			boolean matched = false;
			for (int i=0; i<oldStrings.length; i++) {
				// Old strings are tried in array order, so when two match at the same position the
				// earlier one wins. Inserted text is skipped, never rescanned.
				if (j+oldStrings[i].length() <= input.length() && input.substring(j, j+oldStrings[i].length()).equals(oldStrings[i])) {
					buf.append(input.substring(p, j)).append(newStrings[i]);
					p = j+oldStrings[i].length();
					j += oldStrings[i].length();
					matched = true;
					break;
				}				
			}
			if (!matched) {
				j++;
			}
		}
			
		if (p < input.length()) buf.append(input.substring(p));
		
		return buf.toString();
	}	
	
	/**
	 * Repeat a string
	 */
	public static String repeat(String s, int times)
	{
		StringBuffer buf = new StringBuffer();
		// A times of zero or less gives "".
		for (int i=0; i<times; i++) {
			buf.append(s);
		}
		return buf.toString();
	}
		
	/**
	 * Adjust string with requested length by padding in front string with unit (trimming length is left side limited)
	 */
	public static String padLeft(String s, int length, String criteria)
	{
		if (s.length() < length) {
			// The pad count uses integer division, so a multi-character criteria can leave the
			// result short: "7", 4, "ab" gives "ab7".
			return repeat(criteria, (length-s.length())/criteria.length())+s;
		}
		else {
			// When s is already long enough, only its rightmost length characters are kept:
			// "12345", 3 gives "345".
			return s.substring(s.length()-length, s.length());
		}
	}
	
	/**
	 * Adjust string with requested length by padding in rear string with unit (trimming length is rearside limited)
	 */
	public static String padRight(String s, int length, String criteria)
	{
		if (s.length() < length) {
			return s + repeat(criteria, (length-s.length())/criteria.length());
		}
		else {
			// Here the leftmost length characters are kept: "12345", 3 gives "123".
			return s.substring(0, length);
		}
	}	
	
	/**
	 * Trim white spaces at the front of the input string
	 */
	public static String trimLeading(String input)
	{
		int x = 0;
		for (int i=0; i<input.length(); i++) {
			// Every character at or below the space, control characters included, counts as white
			// space, as in String.trim.
			if (input.charAt(i) > ' ') {
				break;
			}
			x++;
		}
		
		if (x > 0) 
			return input.substring(x);
		else 
			return input;
	}
	
	/**
	 * Trim white spaces at the end of the input string
	 */
	public static String trimTrailing(String input)
	{
		int x = input.length();
		for (int i=x; i>0; i--) {
			if (input.charAt(i-1) > ' ') {
				break;
			}
			x--;
		}
		
		if (x < input.length()) 
			return input.substring(0, x);
		else 
			return input;
	}	
	
	/**
	 * Split a string by a delimiter
	 */
	public static String[] splitBy(String input, String s)
	{	
		ArrayList<String> ret = new ArrayList<String>();
		int lastp = 0, p = 0;
		for (int i=0; i+s.length()<=input.length(); i++) {
			if (input.substring(i, i+s.length()).equals(s)) {
				ret.add(input.substring(p, i));
				i += s.length()-1;
				lastp = p = i+1;
			}
		}
		// A trailing delimiter adds no empty last entry, while leading or doubled ones do: "a,,b,"
		// split by "," gives ["a", "", "b"]. Empty input gives an empty array.
		if (lastp < input.length()) { ret.add(input.substring(lastp)); }
		
		String[] results = new String[ret.size()];
		for (int i=0; i<results.length; i++) {
			results[i] = ret.get(i);
		}
		
		return results;
	}
	
	/**
	 * Trim all the string in the string array
	 */
	public static void trimAll(String[] array)
	{
		if (array != null) {
			for (int i=0; i<array.length; i++) {
				// The array is changed in place; a null array is left alone.
				array[i] = array[i].trim();
			}
		}
	}
	
	/**
	 * Join string array with a delimiter
	 */
	public static String join(String[] array, String s)
	{
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<array.length; i++) {
			if (i > 0) buf.append(s);
			buf.append(array[i]);
		}
		
		return buf.toString();
	}

	/**
	 * Convert a string to camel case, "a_b" as "AB"
	 */
	public static String toCamelCase(String input)
	{
		String ret = "";
		String[] s = input.split("_"); 
		for (int i=0; i<s.length; i++) {
			// Each underscore-separated piece is capitalised and the rest of it lowercased:
			// "user_NAME" gives "UserName".
			ret = ret + s[i].substring(0, 1).toUpperCase() + s[i].substring(1).toUpperCase().toLowerCase();
		}
		
		return ret;
	}	
	
	/**
	 * Substitute the parts enclosed by the delimiter with values from the mapping table;
	 * parts without a mapping are kept with their delimiters.
	 */
	public static String substitute(String input, String s, HashMap map)
	{
		if (input.indexOf(s) >= 0) {
			// split reads the delimiter as a regular expression while indexOf reads it literally,
			// so the two agree only for delimiters with no regex meaning, such as "%".
			// Odd-numbered pieces lie between a pair of delimiters: "Hi %name%!" with name mapped
			// to Bob gives "Hi Bob!".
			String[] ss = input.split(s);
			StringBuffer ret = new StringBuffer();
			for (int i=0; i<ss.length; i++) {
				if (i % 2 == 1) {
					if (map.get(ss[i]) != null) {
						ret.append(map.get(ss[i]));
					}
					else {
						ret.append(s).append(ss[i]).append(s);
					}
				}
				else {
					ret.append(ss[i]);
				}
			}
			input = ret.toString();
		}
		return input;
	}
	
	/**
	 * Parse duration in form of 1D, 1H, M, S into seconds
	 */
	public static long parseDuration(String input)
	{
		input = input.toUpperCase();
		
		try {
			// Units are case-insensitive and "M" means minutes: "2H" gives 7200, and a bare "90"
			// gives 90. Unparseable input, including a unit with no number, gives 0.
			if (input.endsWith("D")) {
				return Long.parseLong(input.substring(0, input.length()-1))*24*60*60;
			}
			else if (input.endsWith("H")) {
				return Long.parseLong(input.substring(0, input.length()-1))*60*60;
			}
			else if (input.endsWith("M")) {
				return Long.parseLong(input.substring(0, input.length()-1))*60;
			}
			else if (input.endsWith("S")) {
				return Long.parseLong(input.substring(0, input.length()-1));
			}
			else {
				return Long.parseLong(input); // assume secs
			}
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Parse command line options into a map
	 */
	public static HashMap parseOptions(String[] args)
	{
		HashMap map = new HashMap();
		for (int i=0; i<args.length; i++) {
			if (args[i].startsWith("-")) {
				// A following argument that begins with '-' is read as the next option, so "-n -5"
				// stores both n and 5 with "". Arguments not after an option are ignored, and a
				// repeated option keeps its last value.
				if (i+1 < args.length && !args[i+1].startsWith("-")) {
					map.put(args[i].substring(1), args[i+1]);
					i++;
				}
				else {
					map.put(args[i].substring(1), "");
				}
			}
		}
		return map;
	}
	
	/**
	 * Evaluate if a string matches a wild card pattern ('%' for any run of characters, '_' for one character)
	 */
	public static boolean matchesWildcard(String input, String wildcard)
	{
		if (wildcard.indexOf('%') < 0) {
			// Without '%' the pattern must match position by position, '_' standing for any one
			// character.
			if (input.length() != wildcard.length()) return false;
			return matchesMask(input, wildcard);
		}

		// A literal prefix before the first '%' is checked and cut off first, then a literal
		// suffix after the last one, so only the middle pieces are searched.
		if (wildcard.length() > 0 && wildcard.charAt(0) != '%') { //front matching
			String ss = wildcard.substring(0, wildcard.indexOf('%'));
			wildcard = wildcard.substring(wildcard.indexOf('%')+1);
			
			if (input.length() < ss.length()) return false;
			if (!matchesMask(input.substring(0, ss.length()), ss)) return false;
			input = input.substring(ss.length());
		}
		
		if (wildcard.length() > 0 && wildcard.charAt(wildcard.length()-1) != '%') { //rear matching
			String ss = wildcard.substring(wildcard.lastIndexOf('%')+1);
			wildcard = wildcard.substring(0, wildcard.lastIndexOf('%'));
			
			if (input.length() < ss.length()) return false;
			if (!matchesMask(input.substring(input.length()-ss.length()), ss)) return false;
			input = input.substring(0, input.length()-ss.length());
		}

		String[] ss = wildcard.split(String.valueOf('%'));
		int p = 0;
		// Middle pieces are found left to right, each at its earliest occurrence after the end of
		// the previous one.
		for (int i=0; i<ss.length; i++) {
			if (ss[i].length() <= 0) continue;
			
			if (ss[i].indexOf('_') >= 0) { // contains '_'
				ArrayList aa = new ArrayList();
				StringBuffer buf = new StringBuffer();
				
				for (int j=0; j<ss[i].length(); j++) {
					if (ss[i].charAt(j) != '_') {
						buf.append(ss[i].charAt(j));
					}
					else {
						if (buf.length() > 0) { aa.add(buf.toString()); buf.setLength(0); }
						aa.add(null);
					}
				}
				if (buf.length() > 0) aa.add(buf.toString());
				
				for (int j=0; j<aa.size(); j++) {
					if (aa.get(j) != null) {
						int q = input.indexOf((String)aa.get(j), p);
						if (q < 0) return false;
						p = q + ((String)aa.get(j)).length();
					}
					else {
						p++;
					}
				}
			}
			else {
				int q = input.indexOf(ss[i], p);
				if (q < 0) return false;
				p = q + ss[i].length();
			}
		}
			
		return true;
	}
	
	/**
	 * Compare strings of equal length, '_' in the mask matching any character
	 */
	private static boolean matchesMask(String input, String mask)
	{
		if (input.equals(mask))
			return true;
		else if (input.length() == mask.length()) {
			for (int i=0; i<input.length(); i++) {
				if (mask.charAt(i) != '_' && input.charAt(i) != mask.charAt(i))
					return false;
			}
			return true;
		}
		else
			return false;
	}
	

    /**
     * Perform variable interpolation by replacing "#variable#" with its value from the map;
     * "##" is dropped.
     * @param s String containing the string to be processed
     * @param map map of variable values
     * @return String containing processed string 
     **/	
	public static String interpolate(String s, Map map)
	{
		if (s.length() <= 0 || s.indexOf("#") < 0)
			return s;

		String template = s;
		StringBuffer output = new StringBuffer();
		int n;
		int m;

		if ((n = template.indexOf("#")) >= 0) {
			while (n >= 0) {
				if (n > 0) {
					output.append(template.substring(0, n));
				}	
				template = template.substring(n+1);
				// m == 0 means "##", which emits nothing. m < 0 means an unpaired '#', which is
				// dropped while the text after it is kept, so "a#b" gives "ab".
				if ((m = template.indexOf("#")) > 0) {
					String varname = template.substring(0, m).trim();
					if (varname.length()>0 && map != null) {
						// A name the map returns null for is written as the text "null". With a
						// null map the variable is dropped.
						output.append(map.get(varname));
					}
					template = template.substring(m+1);
				}
				else if (m == 0) {
					template = template.substring(1);
				}

				n = template.indexOf("#");
			}
		}
		if (template.length() > 0) {
			output.append(template);
		}		
		return output.toString();
	}	
	
	/**
	 * Join lines into paragraphs; a line following one that ends a sentence starts a new, indented paragraph
	 */
	public static String indentParagraphs(String input)
	{
		char[] ends = {'.', '。', '!', '！'};
		
		StringBuffer buf = new StringBuffer();
		String[] ss = input.split("\n");
		boolean indent = true;
		
		for (int i=0; i<ss.length; i++) {
			// Lines are trimmed and joined with no separator. Blank lines are skipped without
			// ending a paragraph. Every paragraph, the first included, starts with a newline and
			// four spaces.
			ss[i] = ss[i].trim();
			if (ss[i].length() <= 0) 
				continue;
			
			char c = ss[i].charAt(ss[i].length()-1);
			if (indent) {
				buf.append("\n    ").append(ss[i]);
			}
			else {
				buf.append(ss[i]);
			}
			
			indent = false;
			// A line ending in one of these marks, full-width forms included, makes the next line
			// open a new paragraph.
			for (int k=0; k<ends.length; k++) {
				if (ends[k] == c) {
					indent = true;
					break;
				}
			}			
		}
		
		return buf.toString();
	}
	
	private static char[] fancyChars = {'a', 'A', 'Ⅰ', 'ⅰ', '①', '⑴', '㈠'};
	
	/**
	 * Number n in the numbering style whose first symbol is c
	 */
	public static String charToNumeral(char c, int n)
	{
		for (int i=0; i<fancyChars.length; i++) {
			if (c == fancyChars[i]) {
				// n is 1-based and added to the style's first symbol, which relies on the style's
				// symbols being consecutive code points: 'a' with n = 3 gives 'c'.
				return String.valueOf((char)(fancyChars[i]+n-1));
			}
		}
		
		String s = String.valueOf(n);
		if (c == '一') {
			s = toChineseNumeral(s);
		}
		else if (c == '壹') {
			s = toChineseFinancialNumeral(s);
		}
		
		return s;
	}
	
	/**
	 * Format a value with a format string 
	 */
	public static String formatValue(String value, String fmt)
	{
		try {
			if (fmt.startsWith("d:") || fmt.equals("cd") || fmt.equals("cld")) {
				Date date;
				try {
					date = DateFormats.parseDateTime(value);
				} catch (Exception e) {
					try {
						date = DateFormats.parseDate(value);
					} catch (Exception ex) {
						try {
							date = DateFormats.parseTime(value);
						} catch (Exception ex2) {
							// A value that parses as none of date-time, date or time is formatted
							// as the current moment.
							date = new Date();
						}
					}
				}				
				
				if (fmt.startsWith("d:")) {
					value = new SimpleDateFormat(fmt.substring(2)).format(date);
				}
				else if (fmt.equals("cd")){ // Chinese date
					Calendar c = Calendar.getInstance();
					c.setTime(date);
	
					StringBuffer result = new StringBuffer();
					String[] cns = {"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
					String s = String.valueOf(c.get(Calendar.YEAR));
					// Year digits are mapped one at a time rather than read as a number, so each
					// digit becomes its own character.
					for (int i=0; i<s.length(); i++) {
						result.append(cns[s.charAt(i)-'0']);
					}
					result.append("年");
					
					// Calendar.MONTH is zero-based, hence the +1.
					s = String.valueOf(c.get(Calendar.MONTH)+1);
					result.append(toChineseNumeral(s)).append("月");
					
					s = String.valueOf(c.get(Calendar.DATE));
					result.append(toChineseNumeral(s)).append("日");
					
					value = result.toString();
				}
				else {
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					
					CalendarFormatter cf = new CalendarFormatter(c);
					value =  cf.toString();
				}
			}
			else if (fmt.equals("n")) {
				value = NumberFormat.getInstance().format(NumberParser.toNumber(value));
			}
			else if (fmt.equals("c")) {
				value = NumberFormat.getCurrencyInstance().format(NumberParser.toNumber(value));
			}
			else if (fmt.equals("p")) {
				value = NumberFormat.getPercentInstance().format(NumberParser.toNumber(value));
			}
			else if (fmt.equals("u")) {
				value = value.toUpperCase();				
			}
			else if (fmt.equals("l")) {
				value = value.toLowerCase();
			}
			else if (fmt.equals("t")) {
				value = value.trim();
			}
			else if (fmt.equals("cn")) {
				value = toChineseNumeral(value);
			}
			else if (fmt.equals("cbn")) {
				value = toChineseFinancialNumeral(value);
			}
			else if (fmt.equals("rmb")) {
				value = toChineseYuan(value);
			}
			else if (fmt.equals("繁")) {
				value = mapCharacters(value);
			}
			else if (fmt.equals("简")) {
				value = toSimplified(value);
			}
			else if (fmt.startsWith("map:")) {
				value = lookupParam(fmt.substring(4), value);
			}
			else {
				// Any format not matched above is read as a two-character prefix plus a
				// DecimalFormat pattern, so "f:#,##0.00" uses "#,##0.00". The prefix itself is
				// never checked.
				value = new DecimalFormat(fmt.substring(2)).format(NumberParser.toNumber(value));
			}
		}
		catch (Exception e) {}
					
		return value;		
	}
	

}
