/*
 * Provides stateless string helpers: replacement, splitting, padding and trimming, SQL-LIKE style
 * wildcard matching, template substitution and interpolation, value formatting, HTML escaping, URL
 * checks, UUID generation, Base64 and SQL-style quoting. formatValue dispatches on a short format
 * code to the other helpers, such as the Chinese numeral and currency builders, the script
 * converters and lookupParam, and swallows any failure by returning the value it was given.
 * charToNumeral also reaches the Chinese numeral builders, and those builders use replace to
 * collapse runs of zeros. The only shared state is the Base64 reverse table, filled once in the
 * static initializer, and the SecureRandom created on the first UUID request.
 */
package com.talvezo.util;

import com.ibm.icu.text.Transliterator;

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
 * Text utilities: lookup of query parameters, Chinese numeral and currency formatting,
 * random UUID generation, Base64 encoding and decoding, and SQL-style string quoting.
 */
public class TextUtils {
	/**
	 * A constant for empty string
	 */
	public static String emptyString = "";

	/**
	 * Base64 alphabet, '=' being the padding character
	 */
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

	/**
	 * Reverse lookup of the base64 alphabet, -1 for characters outside it
	 */
	private static byte[] base64Values = new byte[256];

	static {
		// Every entry starts at -1, so any byte outside the alphabet reads as invalid and
		// base64Decode skips it; this includes the '=' padding.
		for (int i=0; i<256; i++) {
			base64Values[i] = -1;
		}
		// A-Z map to 0-25, a-z to 26-51 and 0-9 to 52-61, then '+' is 62 and '/' is 63, mirroring
		// the positions in base64Alphabet.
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
		// A one-entry table with start 0 replaces every non-overlapping occurrence, scanning left
		// to right.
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
		// p marks the end of the text already copied to buf. Text before startIndex is never
		// scanned, but it is still copied unchanged because p starts at 0.
		int p = 0;
		for (int j=startIndex; j <input.length();) {
			boolean matched = false;
			// At each position the first entry of oldStrings that matches wins, so order matters
			// when one old string is a prefix of another. newStrings needs an entry at every index
			// matched in oldStrings.
			for (int i=0; i<oldStrings.length; i++) {
				if (j+oldStrings[i].length() <= input.length() && input.substring(j, j+oldStrings[i].length()).equals(oldStrings[i])) {
					buf.append(input.substring(p, j)).append(newStrings[i]);
					p = j+oldStrings[i].length();
					// Jumping past the match means replaced text is never rescanned: replacing
					// "aa" in "aaa" makes one replacement and leaves the last "a".
					j += oldStrings[i].length();
					matched = true;
					break;
				}				
			}
			if (!matched) {
				j++;
			}
		}
			
		// Copies the tail after the last match; with no matches this is the whole input.
		if (p < input.length()) buf.append(input.substring(p));
		
		return buf.toString();
	}	
	
	/**
	 * Repeat a string
	 */
	public static String repeat(String s, int times)
	{
		StringBuffer buf = new StringBuffer();
		// A times of zero or less yields an empty string.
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
			// Only whole copies of criteria are added, so a multi-character pad can fall short:
			// padLeft("7", 4, "ab") gives "ab7", while padLeft("7", 3, "0") gives "007".
			return repeat(criteria, (length-s.length())/criteria.length())+s;
		}
		else {
			// Input of equal or greater length keeps its last length characters, so
			// padLeft("12345", 3, "0") gives "345".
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
			// Longer input keeps its first length characters, so padRight("12345", 3, " ") gives
			// "123".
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
			// Any char at or below the space code counts as white space, tabs and control
			// characters included, the same test String.trim uses.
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
		// Walks back from the end while the char before i is white space; x ends as the length of
		// the prefix that is kept.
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
		// splitBy("a,,b,", ",") gives "a", "", "b": empty pieces between delimiters are kept, a
		// trailing delimiter adds no empty last piece, and empty input yields an empty array.
		for (int i=0; i+s.length()<=input.length(); i++) {
			if (input.substring(i, i+s.length()).equals(s)) {
				ret.add(input.substring(p, i));
				// Skips the rest of the delimiter so that overlapping matches are not found; the
				// loop's i++ then lands on the first char after it.
				i += s.length()-1;
				lastp = p = i+1;
			}
		}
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
		// A null array is ignored. Elements are trimmed in place, so the caller's array changes.
		if (array != null) {
			for (int i=0; i<array.length; i++) {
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
			// The delimiter goes only between elements, so a single element comes back without it
			// and an empty array gives an empty string.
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
		// "USER_NAME" gives "UserName". Empty pieces from leading, trailing or doubled underscores
		// are skipped, and the rest of each piece after its first letter is lowercased.
		String[] s = input.split("_"); 
		for (int i=0; i<s.length; i++) {
			if (s[i].length() == 0) continue;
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
		// Without the delimiter the input is returned as is. String.split reads the delimiter as a
		// regular expression while indexOf reads it literally, and the -1 limit keeps trailing
		// empty pieces so the piece count stays exact.
		if (input.indexOf(s) >= 0) {
			String[] ss = input.split(s, -1);
			StringBuffer ret = new StringBuffer();
			for (int i=0; i<ss.length; i++) {
				// Odd-indexed pieces lie between delimiters: with "%" as the delimiter, "Hi
				// %name%!" splits into "Hi ", "name", "!", and a map entry name=Bob gives "Hi
				// Bob!". An odd last piece has no closing delimiter, so it is restored with only
				// the opening one.
				if (i % 2 == 1) {
					if (i < ss.length - 1 && map.get(ss[i]) != null) {
						ret.append(map.get(ss[i]));
					}
					else {
						ret.append(s).append(ss[i]);
						if (i < ss.length - 1) ret.append(s);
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
		// Upper-casing lets "2h" parse like "2H". "2H" is 7200, "5M" is 300 and "90" is 90
		// seconds. A bare unit such as "M", or any text Long.parseLong rejects, returns 0.
		input = input.toUpperCase();
		
		try {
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
		// {"-v", "-o", "out.txt", "x"} gives v="" and o="out.txt". A flag takes the next argument
		// as its value only if that argument does not start with '-', so negative numbers are read
		// as flags, and stray words like "x" are dropped.
		for (int i=0; i<args.length; i++) {
			if (args[i].startsWith("-")) {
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
		// Without '%' the pattern must match position by position, with '_' standing for any one
		// character.
		if (wildcard.indexOf('%') < 0) {
			if (input.length() != wildcard.length()) return false;
			return matchesMask(input, wildcard);
		}

		// The literal head before the first '%' is matched against the start of input, then
		// removed from both.
		if (wildcard.length() > 0 && wildcard.charAt(0) != '%') { //front matching
			String ss = wildcard.substring(0, wildcard.indexOf('%'));
			wildcard = wildcard.substring(wildcard.indexOf('%')+1);
			
			if (input.length() < ss.length()) return false;
			if (!matchesMask(input.substring(0, ss.length()), ss)) return false;
			input = input.substring(ss.length());
		}
		
		// The literal tail after the last '%' is handled the same way. If the head step already
		// removed the only '%', lastIndexOf gives -1, so the whole rest becomes the tail and
		// Math.max leaves an empty middle. Trace "abcXYZ" against "ab%Z": head "ab" leaves "cXYZ",
		// tail "Z" leaves "cXY", and the empty middle matches.
		if (wildcard.length() > 0 && wildcard.charAt(wildcard.length()-1) != '%') { //rear matching
			String ss = wildcard.substring(wildcard.lastIndexOf('%')+1);
			wildcard = wildcard.substring(0, Math.max(wildcard.lastIndexOf('%'), 0));
			
			if (input.length() < ss.length()) return false;
			if (!matchesMask(input.substring(input.length()-ss.length()), ss)) return false;
			input = input.substring(0, input.length()-ss.length());
		}

		// Middle segments must appear in order without overlapping. Each is placed at its leftmost
		// fit after the previous one, which is enough, because a later placement would only leave
		// less room for the rest.
		String[] ss = wildcard.split(String.valueOf('%'));
		int p = 0;
		for (int i=0; i<ss.length; i++) {
			if (ss[i].length() <= 0) continue;
			
			// Segments containing '_' cannot use indexOf, so each window from p is tried with
			// matchesMask until one fits or the input runs out.
			if (ss[i].indexOf('_') >= 0) { // contains '_'
				int q = p;
				while (q + ss[i].length() <= input.length() && !matchesMask(input.substring(q, q + ss[i].length()), ss[i])) {
					q++;
				}
				if (q + ss[i].length() > input.length()) return false;
				p = q + ss[i].length();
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
		// Equal strings match at once; otherwise the lengths must agree, and each mask char must
		// be '_' or the same char.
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
		// Text without '#' is returned as the same object.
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
				// Trace "Hi #name#!" with name=Bob: the text before the first '#' is copied, and
				// the name between the pair is trimmed and looked up, giving "Hi Bob!". A '#'
				// directly after another (m == 0) drops the pair. An unpaired '#' is dropped but
				// the text after it is kept, so "a#b" gives "ab".
				if ((m = template.indexOf("#")) > 0) {
					String varname = template.substring(0, m).trim();
					// With a null map the variable is dropped from the output.
					if (varname.length()>0 && map != null) {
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
		// A line ending in a period or an exclamation mark, in ASCII or full-width form, ends a
		// paragraph.
		char[] ends = {'.', '。', '!', '！'};
		
		StringBuffer buf = new StringBuffer();
		String[] ss = input.split("\n");
		boolean indent = true;
		
		for (int i=0; i<ss.length; i++) {
			ss[i] = ss[i].trim();
			if (ss[i].length() <= 0) 
				continue;
			
			char c = ss[i].charAt(ss[i].length()-1);
			if (indent) {
				// Every paragraph, the first included, opens with a newline and four spaces, so
				// the output starts with a newline. Lines inside a paragraph are joined with no
				// space between them, and blank lines are skipped without ending a paragraph.
				buf.append("\n    ").append(ss[i]);
			}
			else {
				buf.append(ss[i]);
			}
			
			indent = false;
			for (int k=0; k<ends.length; k++) {
				if (ends[k] == c) {
					indent = true;
					break;
				}
			}			
		}
		
		return buf.toString();
	}
	
	/**
	 * First symbols of numbering styles whose later symbols follow at consecutive code points,
	 * which charToNumeral relies on.
	 */
	private static char[] fancyChars = {'a', 'A', 'Ⅰ', 'ⅰ', '①', '⑴', '㈠'};
	
	/**
	 * Number n in the numbering style whose first symbol is c
	 */
	public static String charToNumeral(char c, int n)
	{
		// For these styles the n-th symbol is the first symbol plus n-1: 'a' with 3 gives 'c', and
		// '①' with 3 gives '③'.
		for (int i=0; i<fancyChars.length; i++) {
			if (c == fancyChars[i]) {
				return String.valueOf((char)(fancyChars[i]+n-1));
			}
		}
		
		// Other start symbols fall back to decimal digits, except '一' and '壹', which select the
		// plain and financial Chinese numerals; '一' with 12 gives "十二".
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
			// The three date codes try date-time, then date, then time parsing through
			// DateFormats, and use the current time if all three fail.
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
							date = new Date();
						}
					}
				}				
				
				if (fmt.startsWith("d:")) {
					// "d:" is followed by a SimpleDateFormat pattern, so "d:yyyy-MM-dd" formats
					// with the pattern "yyyy-MM-dd".
					value = new SimpleDateFormat(fmt.substring(2)).format(date);
				}
				else if (fmt.equals("cd")){ // Chinese date
					Calendar c = Calendar.getInstance();
					c.setTime(date);
	
					StringBuffer result = new StringBuffer();
					String[] cns = {"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
					// The year is written digit by digit, each digit mapped straight to a symbol,
					// while month and day go through toChineseNumeral, so month 12 reads "十二" and
					// day 5 reads "五".
					String s = String.valueOf(c.get(Calendar.YEAR));
					for (int i=0; i<s.length(); i++) {
						result.append(cns[s.charAt(i)-'0']);
					}
					result.append("年");
					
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
				// NumberFormat.getInstance and its currency and percent variants format for the
				// default locale.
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
				// "map:" is followed by a table read by lookupParam, for example
				// "map:1=Yes;0=No;Unknown".
				value = lookupParam(fmt.substring(4), value);
			}
			else {
				// Any other code has its first two characters dropped and the rest used as a
				// DecimalFormat pattern, so "f:#,##0.00" uses the pattern "#,##0.00". A code
				// shorter than two characters throws here and is caught below.
				value = new DecimalFormat(fmt.substring(2)).format(NumberParser.toNumber(value));
			}
		}
		catch (Exception e) {}
					
		// Each branch assigns value only on success, so any exception leaves it as it came in, and
		// an unknown or malformed format returns the input unchanged.
		return value;		
	}

	/**
	 * Escape text for HTML content: '&amp;', '&lt;', '&gt;' and '&quot;'
	 */
	public static String escapeHtml(String s)
	{
		if (s == null) return "";
		// null gives an empty string rather than an exception; the input length is only a starting
		// capacity for the buffer.
		StringBuffer buf = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') buf.append("&amp;");
			else if (c == '<') buf.append("&lt;");
			else if (c == '>') buf.append("&gt;");
			else if (c == '"') buf.append("&quot;");
			else buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Spreadsheet column label of a column counted from 0: 0 gives "A", 25 "Z", 26 "AA"
	 */
	public static String columnLabel(int col)
	{
		StringBuffer buf = new StringBuffer();
		// Bijective base 26: n counts from 1, each step takes the last letter from (n-1) % 26 and
		// moves on with (n-1) / 26. For col 27, n=28 gives 'B', then n=1 gives 'A', so the label
		// is "AB".
		for (int n = col + 1; n > 0; n = (n - 1) / 26) {
			buf.insert(0, (char)('A' + (n - 1) % 26));
		}
		return buf.toString();
	}

	/**
	 * Simplified Chinese characters to Traditional ones (format "繁")
	 */
	public static String mapCharacters(String s)
	{
		// The ICU4J transliterator ID selects the direction of conversion; an instance is obtained
		// on each call.
		return Transliterator.getInstance("Simplified-Traditional").transliterate(s);
	}

	/**
	 * Traditional Chinese characters to Simplified ones (format "简")
	 */
	public static String toSimplified(String s)
	{
		return Transliterator.getInstance("Traditional-Simplified").transliterate(s);
	}

	/**
	 * Whether the text is an absolute URL: a scheme followed by "://"
	 */
	public static boolean isUrl(String s)
	{
		// Surrounding white space is ignored, but the rest must contain none; "mailto:x" fails
		// because it lacks "://".
		return s != null && s.trim().matches("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
	}

	/**
	 * Whether the text is a URL or path of an image: one word ending in an image extension
	 * (query and anchor aside), or a "data:image/" URL
	 */
	public static boolean isImageUrl(String s)
	{
		if (s == null) return false;
		// Lower-casing makes the extension test case-insensitive, so "PIC.PNG" passes.
		s = s.trim().toLowerCase();
		if (s.startsWith("data:image/")) return true;
		if (s.length() == 0 || s.matches(".*\\s.*")) return false;
		// The query and then the fragment are cut off before the extension test, so "a.jpg?w=10"
		// passes. A bare ".png" fails because the name needs at least one char before the dot.
		int p = s.indexOf('?');
		if (p >= 0) s = s.substring(0, p);
		p = s.indexOf('#');
		if (p >= 0) s = s.substring(0, p);
		return s.matches(".+\\.(png|jpg|jpeg|gif|bmp)");
	}

    /**
     * Separators of the table read by lookupParam: entries are split by ';', and each key is
     * joined to its value by '='.
     */
    private static final String DELIM = ";";
    private static final String ASSIGN = "=";

    /**
     * For the table "1=Yes;0=No;Unknown", key "1" gives "Yes" and key "7" gives "Unknown", because
     * the last entry has no '=' and serves as the default. Without such a default an unknown key
     * comes back as itself. The first matching entry wins.
     */
    private static String lookupParam(String url, String key) {
        final String [] strs = url.split(DELIM);
        final String startsWith = key + ASSIGN;
        for (int i = 0; i < strs.length; i ++) {
            if (strs[i].startsWith(startsWith)) {
                return strs[i].substring(startsWith.length());
            } else {
                // last one without "="? Default value:
                // e.g:  f=20031205;new
                if (i == strs.length - 1 && strs[i].indexOf(ASSIGN) < 0) {
                    return strs[i];
                }
            }
        }

        return key;
    }

    /**
     * Plain numerals with '○' for zero: "1005" gives "一千○五".
     */
    public static String toChineseNumeral(String s) {
        return formatChineseNumber(s, false);
    }

    /**
     * Financial numerals: "1005" gives "壹仟零伍".
     */
    public static String toChineseFinancialNumeral(String s) {
        return formatChineseNumber(s, true);
    }

    /**
     * Formats an amount in financial numerals with currency units: "1234.56" gives "壹仟贰佰叁拾肆元伍角陆分",
     * "10" gives "拾元整" and "0" gives "零元整". Digits other than '-' and '.' make parseInt throw, an
     * integer part over 12 chars returns "", and only the first three decimals are read, as 角, 分
     * and 厘.
     */
    public static String toChineseYuan(String value) {
        String[] dw = new String[]{"", "万", "亿"}; //把亿降为最大单位，多个亿照样显示，如7310亿
        String[] dd = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        String[] dq = new String[]{"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        String ob = "负";
        
        String dec = "";
        String zheng;
        if (value.indexOf(".") >= 0) {
            zheng = value.substring(0, value.indexOf("."));
            dec = value.substring(value.indexOf(".") + 1);
            // A decimal part made only of zeros counts as none, so "5.00" formats like "5".
            if (dec.replace('0', ' ').trim().length() == 0) {
                dec = "";
            }
        } else {
            zheng = value; //若负数会带有“-”
        }

        if (zheng.equals("0") && dec.length() == 0){
            return dd[0] + "元整"; //如果输入0则输出零元整
        }
            
        String RMBstr = ""; //返回值
        if (zheng.length() > 12) {
            return ""; //超出万亿级
        }
            
        // Digits are read from the right, and zheng.length()-i-1 is the power of ten. At powers 0,
        // 4 and 8 the group unit from dw is prefixed, dq gives the place inside the group, and '-'
        // becomes 负 instead of a digit.
        for (int i = zheng.length() - 1; i > -1; i--) {
            if (zheng.charAt(i) != '-' && (zheng.length() - i - 1) % 4 == 0) {
                RMBstr = dw[(zheng.length() - i - 1) / 4] + RMBstr;
            }
            if (zheng.charAt(i) == '-') {
                RMBstr = ob + RMBstr;
                continue;
            }
            int digit = Integer.parseInt( String.valueOf(zheng.charAt(i)) );
            // Nonzero digits get their place unit. Zeros are written bare, but only once some text
            // exists, so trailing zeros vanish.
            if (zheng.length() - i >= 0 && digit > 0) {
                RMBstr = dd[digit] + dq[zheng.length() - i - 1] + RMBstr;
            } else if (digit > 0 || RMBstr.length() > 0) {
                RMBstr = dd[digit] + RMBstr;
            }
        }
        // Runs of zeros collapse to one. A leading zero, or one right after 负, is then cut, and a
        // leading 壹拾 shortens to 拾 so that 10 to 19 read naturally.
        while (RMBstr.indexOf(dd[0] + dd[0]) >= 0) {
            RMBstr = replace( RMBstr, dd[0] + dd[0], dd[0] );
        }
        if (RMBstr.startsWith(dd[0])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[0])) {
            RMBstr = RMBstr.substring(2);
        }
        if (RMBstr.startsWith(dd[1] + dq[1])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[1] + dq[1])) {
            RMBstr = ob + RMBstr.substring(2);
        }
        
        // With decimals, a whole part of zero or negative zero is dropped, so "0.5" gives "伍角";
        // otherwise 元 joins the two parts.
        if (dec.length() > 0) {
            if (RMBstr.equals(dd[0])) {
                RMBstr = "";
            } else if (RMBstr.equals(ob + dd[0])){
                RMBstr = ob;
            } else if (RMBstr.length() > 0) {
                RMBstr = RMBstr + "元";
            }
            for (int i = 0; i < dec.length() && i < 3; i++) {
                int digit = Integer.parseInt( String.valueOf(dec.charAt(i)) );
                RMBstr += dd[digit];
                if (i == 0) {
                    RMBstr += "角";
                } else if (i == 1) {
                    RMBstr += "分";
                } else if (i == 2) {
                    RMBstr += "厘";
                }
            }
        } else if (RMBstr.length() == 0 || RMBstr.equals(dd[0])
                || RMBstr.equals(ob + dd[0])) {
            RMBstr = ""; //如果小数点后为0，且整数位为零或负零，则RMBstr为空
        } else {
            RMBstr += "元整";
        }

        // drop a zero standing directly before 万 or 亿
        return 
            RMBstr.replaceAll(new StringBuffer().append(dd[0]).append(dw[1]).toString(), dw[1])
                  .replaceAll(new StringBuffer().append(dd[0]).append(dw[2]).toString(), dw[2]); 
    }

    /**
     * Serves both numeral forms: isFiancial picks the digit and place tables, then the same
     * right-to-left build as toChineseYuan runs without currency units. Trace "100000": 万 is added
     * at the fifth digit from the right, giving "一十○万"; the 一十 prefix shortens to "十○万", and the
     * final replacements give "十万".
     */
    public static String formatChineseNumber(String s, boolean isFiancial) {
        String[] dw = new String[]{"", "万", "亿"}; //把亿降为最大单位，多个亿照样显示，如7310亿
        String ob = "负";
        String[] dd;
        String[] dq;

        if (isFiancial) {
            dd = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
            dq = new String[]{"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        } else {
            dd = new String[]{"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
            dq = new String[]{"", "十", "百", "千", "", "十", "百", "千", "", "十", "百", "千"};
        }

        String dec = "";
        String zheng;
        if (s.indexOf(".") >= 0) {
            zheng = s.substring(0, s.indexOf("."));
            dec = s.substring(s.indexOf(".") + 1);
            if (dec.replace('0', ' ').trim().length() == 0) {
                dec = "";
            }
        } else {
            zheng = s; //若负数会带有“-”
        }
        
        if (zheng.equals("0") && dec.length() == 0){
            return dd[0]; //如果输入0则输出零
        }
            
        String RMBstr = ""; //返回值
        if (zheng.length() > 12) {
            return ""; //超出万亿级
        }
            
        for (int i = zheng.length() - 1; i > -1; i--) {
            if (zheng.charAt(i) != '-' && (zheng.length() - i - 1) % 4 == 0) {
                RMBstr = dw[(zheng.length() - i - 1) / 4] + RMBstr;
            }
            if (zheng.charAt(i) == '-') {
                RMBstr = ob + RMBstr;
                continue;
            }
            int digit = Integer.parseInt( String.valueOf(zheng.charAt(i)) );
            if (zheng.length() - i >= 0 && digit > 0) {
                RMBstr = dd[digit] + dq[zheng.length() - i - 1] + RMBstr;
            } else if (digit > 0 || RMBstr.length() > 0) {
                RMBstr = dd[digit] + RMBstr;
            }
        }
        while (RMBstr.indexOf(dd[0] + dd[0]) >= 0) {
            RMBstr = replace( RMBstr, dd[0] + dd[0], dd[0] );
        }
        
        if (RMBstr.startsWith(dd[0])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[0])) {
            RMBstr = RMBstr.substring(2);
        }
        
        if (RMBstr.startsWith(dd[1] + dq[1])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[1] + dq[1])) {
            RMBstr = ob + RMBstr.substring(2);
        }
        
        // Decimals are read digit by digit after 点, so "3.14" gives "三点一四" and "0.5" gives "○点五".
        // An empty whole part, or a bare 负, gets a zero first.
        if (dec.length() > 0) {
            if (RMBstr.length() == 0) {
                RMBstr = dd[0];
            }
            if (RMBstr.equals(ob)) {
                RMBstr = ob + dd[0];
            }
            RMBstr += "点";
            for (int i = 0; i < dec.length(); i++) {
                int digit = Integer.parseInt( String.valueOf(dec.charAt(i)) );
                RMBstr += dd[digit];
            }
        }

        return
            RMBstr.replaceAll(new StringBuffer().append(dd[0]).append(dw[1]).toString(), dw[1])
                  .replaceAll(new StringBuffer().append(dd[0]).append(dw[2]).toString(), dw[2]); 
    }

    /**
     * Created on the first call to randomUuid and then reused; volatile makes the stored instance
     * visible to other threads.
     */
    private static volatile SecureRandom random = null;
    /**
     * Returns a random version 4 UUID as 36 lowercase characters: hex digits in the 8-4-4-4-12
     * layout, separated by dashes.
     */
    public static String randomUuid() {
        SecureRandom rng = random;
        if (rng == null) {
            random = rng = new SecureRandom();
        }

        byte[] randomBytes = new byte[16];
        rng.nextBytes(randomBytes);
        // Byte 6 carries the version nibble 4 and byte 8 the variant bits binary 10, as the
        // standard UUID layout requires.
        randomBytes[6] &= 0x0f;  /* clear version        */
        randomBytes[6] |= 0x40;  /* set to version 4     */
        randomBytes[8] &= 0x3f;  /* clear variant        */
        randomBytes[8] |= 0x80;  /* set to IETF variant  */

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            // Bytes are packed big-endian into two longs; & 0xff stops negative bytes from
            // sign-extending over the bits already packed.
            msb = (msb << 8) | (randomBytes[i] & 0xff);
        }

        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (randomBytes[i] & 0xff);
        }

        // Each group is cut from the shifted long and masked to its width by toPaddedHex, giving
        // 8+4+4+4+12 hex digits.
        return  
                    toPaddedHex(msb >> 32, 8) + "-"
                +   toPaddedHex(msb >> 16, 4) + "-"
                +   toPaddedHex(msb, 4) + "-"
                +   toPaddedHex(lsb >> 48, 4) + "-"
                +   toPaddedHex(lsb, 12);
    }

    /**
     * Gives fixed-width hex of the low places*4 bits. The mask bit above them forces a leading '1'
     * digit, which substring(1) drops, so leading zeros are kept: v=0xAB with places 4 gives
     * "100ab", then "00ab".
     */
    private static String toPaddedHex(long v, int places) {
        long mask = 1L << (places << 2);
        return Long.toHexString(mask | (v & (mask - 1))).substring(1);
    }

    public static String base64Encode(byte [] source) {
        // Every 3 input bytes become 4 chars, rounded up, so 2 bytes take 4 chars.
        char [] result = new char[((source.length + 2) / 3) * 4];
        int offset = 0;
        int index = 0;
        while (index < source.length) {
            boolean arraysIndex1Handled = false;
            boolean arraysIndex2Handled = false;

            // Each pass packs up to three bytes into the 24 low bits of temp; a missing byte
            // leaves zeros and its handled flag false.
            int temp = (source[index] & 0xff) << 8; // most significant byte
            index ++;

            if (index < source.length) {
                temp |= source[index] & 0xff;
                arraysIndex1Handled = true;
            }
            temp <<= 8;
            index ++;

            if (index < source.length) {
                temp |= source[index] & 0xff;
                arraysIndex2Handled = true;
            }

            // Chars are filled from the last one; a missing byte prints index 64, the '=' pad.
            // "Ma" encodes as "TWE=".
            result[offset + 3] = base64Alphabet[arraysIndex2Handled ? temp & 0x3F/*6bits*/ : 64];
            temp >>= 6;
            result[offset + 2] = base64Alphabet[arraysIndex1Handled ? temp & 0x3F : 64];
            temp >>= 6;
            result[offset + 1] = base64Alphabet[temp & 0x3F];
            temp >>= 6;
            result[offset] = base64Alphabet[temp & 0x3F];

            offset += 4;
            // index already points at the third byte of the group, so this step moves to the next
            // group of three.
            index ++;
        }
        
        return new String(result);
    }   

    public static byte [] base64Decode(String source) {
        char [] sourceArray = source.toCharArray();
        
        int tempLen = sourceArray.length;
        for (int ix = 0; ix < sourceArray.length; ix++) {
            // A char above 0xFF would overrun the 256-entry table, so it is tested first; padding
            // and other unknown chars drop out of the count.
            if ((sourceArray[ix] > 0xFF) || (base64Values[sourceArray[ix]] < 0)) {
                tempLen --; // ignore non-valid chars
            }
        }   
        
        // Each 4 chars give 3 bytes. A leftover of 3 chars holds 18 bits, enough for 2 bytes; 2
        // chars hold 12 bits, enough for 1 byte; 1 char has too few bits for a byte.
        int len = (tempLen / 4) * 3;

        if ((tempLen % 4) == 3) {
            len += 2;
        }
        
        if ((tempLen % 4) == 2) {
            len += 1;
        }
        
        byte [] out = new byte[len];
        
        int shift = 0;
        int accum = 0;
        int index = 0;
        
        for (int ix = 0; ix < sourceArray.length; ix++) {
            int value = (sourceArray[ix] > 0xFF) ? 
                -1 : base64Values[sourceArray[ix]];
                
            if ( value >= 0 ) {
                accum <<= 6;
                shift += 6;
                accum |= value;
                // Once 8 or more bits are held, the top 8 are written, and the leftover bits stay
                // in accum for the next char.
                if ( shift >= 8 ) {
                    shift -= 8;
                    out[index++] = 
                        (byte) ((accum >> shift) & 0xff);
                }
            }
        }
            
        // Checks that the number of bytes written equals the length counted in the first pass.
        if (index != out.length) {
            throw new Error("Miscalculated data length (wrote " +
                            index + " instead of " + out.length + ")");
        }
            
        return out;
    }
        
    // simple sql quoting helper
    public static String quote(String s) {
        // Single quotes are doubled, and backslash, newline, carriage return and tab are
        // backslash-escaped, so the text it's becomes 'it''s'.
        StringBuffer out = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\'') {
                out.append("''");
            } else if (c == '\n') { 
                out.append("\\n");
            } else if (c == '\r') { 
                out.append("\\r");
            } else if (c == '\t') { 
                out.append("\\t");
            } else {
                out.append(c);
            }
        }
        out.append("'");
        return out.toString();
    }

    /**
     * Reverses quote. Text that, once trimmed, does not start and end with a quote is returned
     * trimmed but otherwise unchanged. Inside, \n, \r and \t become control chars, a backslash
     * before any other char yields that char, and '' yields one quote.
     */
    public static String unquote(String s) {
        s = s.trim();
        if ( s.startsWith("'") == false || s.endsWith("'") == false) {
            return s;
        }

        StringBuffer out = new StringBuffer();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            // The i + 1 < s.length() - 1 test keeps the closing quote from being read as an
            // escaped char, so a backslash just before it is kept as is.
            if (c == '\\' && i + 1 < s.length() - 1) {
                char n = s.charAt(i + 1);
                if (n == 'n') {
                    out.append('\n');
                } else if (n == 'r') {
                    out.append('\r');
                } else if (n == 't') {
                    out.append('\t');
                } else {
                    out.append(n);
                }
                i ++;
            } else if (c == '\'' && i + 1 < s.length() - 1 && s.charAt(i + 1) == '\'') {
                out.append('\'');
                i ++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
