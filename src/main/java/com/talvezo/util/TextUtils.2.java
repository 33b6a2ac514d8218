package com.talvezo.util;

import java.security.SecureRandom;

// Text utilities: lookup of query parameters, Chinese numeral and currency formatting,
// random UUID generation, Base64 encoding and decoding, and SQL-style string quoting.
public class TextUtils {

    private static final String DELIM = ";";
    private static final String ASSIGN = "=";

    /**
     * Splits on ";" and returns the value of the first "key=" entry. A final entry without "="
     * acts as the default, and the key itself is returned when neither is found.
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

    public static String toChineseNumeral(String s) {
        return formatChineseNumber(s, false);
    }

    public static String toChineseFinancialNumeral(String s) {
        return formatChineseNumber(s, true);
    }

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
            // An all-zero fraction such as "12.00" is treated as if there were no fraction.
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
        // Twelve digits (the 仟亿 level) is the limit, since dq and dw have no entries beyond it.
        // The count includes a leading "-".
        if (zheng.length() > 12) {
            return ""; //超出万亿级
        }
            
        // Walks from the rightmost digit. At positions 0, 4 and 8 it prepends the group unit from
        // dw, and dq gives 拾/佰/仟 within each group of four. Example: "10005" builds "壹万零零零伍",
        // which the zero collapse below reduces to "壹万零伍".
        for (int i = zheng.length() - 1; i > -1; i--) {
            if ((zheng.length() - i - 1) % 4 == 0) {
                RMBstr = dw[(zheng.length() - i - 1) / 4] + RMBstr;
            }
            if (zheng.charAt(i) == '-') {
                RMBstr = ob + RMBstr;
                continue;
            }
            // Any character other than a digit or "-" makes Integer.parseInt throw
            // NumberFormatException.
            int digit = Integer.parseInt( String.valueOf(zheng.charAt(i)) );
            if (zheng.length() - i >= 0 && digit > 0) {
                RMBstr = dd[digit] + dq[zheng.length() - i - 1] + RMBstr;
            } else if (digit > 0 || RMBstr.length() > 0) {
                RMBstr = dd[digit] + RMBstr;
            }
        }
        // Runs of zeros collapse to one, so a group of zeros reads as a single 零.
        while (RMBstr.indexOf(dd[0] + dd[0]) >= 0) {
            RMBstr = replace( RMBstr, dd[0] + dd[0], dd[0] );
        }
        if (RMBstr.startsWith(dd[0])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[0])) {
            RMBstr = RMBstr.substring(2);
        }
        // Drops the leading one before the tens unit: "15" gives "拾伍", not "壹拾伍".
        if (RMBstr.startsWith(dd[1] + dq[1])) {
            RMBstr = RMBstr.substring(1);
        } else if (RMBstr.startsWith(ob + dd[1] + dq[1])) {
            RMBstr = ob + RMBstr.substring(2);
        }
        
        if (dec.length() > 0) {
            if (RMBstr.equals(dd[0])) {
                RMBstr = "";
            } else if (RMBstr.equals(ob + dd[0])){
                RMBstr = ob;
            } else if (RMBstr.length() > 0) {
                RMBstr = RMBstr + "元";
            }
            // Only three fraction digits are used (角, 分, 厘), and any further digits are ignored.
            // Example: "0.5" gives "伍角" with no 元 part.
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
            if ((zheng.length() - i - 1) % 4 == 0) {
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
        
        // A bare or negative integer part still needs a zero before 点. Example: "0.5" gives "○点五".
        if (dec.length() > 0) {
            if (RMBstr.length() == 0) {
                RMBstr = dd[0];
            }
            if (RMBstr.equals(ob)) {
                RMBstr = ob + dd[0];
            }
            RMBstr += "点";
            // Unlike toChineseYuan, every fraction digit is written out, one numeral per digit.
            for (int i = 0; i < dec.length(); i++) {
                int digit = Integer.parseInt( String.valueOf(dec.charAt(i)) );
                RMBstr += dd[digit];
            }
        }

        return
            RMBstr.replaceAll(new StringBuffer().append(dd[0]).append(dw[1]).toString(), dw[1])
                  .replaceAll(new StringBuffer().append(dd[0]).append(dw[2]).toString(), dw[2]); 
    }

    private static volatile SecureRandom random = null;
    public static String randomUuid() {
        // Reads the volatile field once, so the null check and the later use see the same
        // reference.
        SecureRandom rng = random;
        if (rng == null) {
            random = rng = new SecureRandom();
        }

        byte[] randomBytes = new byte[16];
        rng.nextBytes(randomBytes);
        // Forces the version 4 and IETF variant bits. The other 122 bits stay random.
        randomBytes[6] &= 0x0f;  /* clear version        */
        randomBytes[6] |= 0x40;  /* set to version 4     */
        randomBytes[8] &= 0x3f;  /* clear variant        */
        randomBytes[8] |= 0x80;  /* set to IETF variant  */

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (randomBytes[i] & 0xff);
        }

        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (randomBytes[i] & 0xff);
        }

        // Produces the 8-4-4-4-12 hex layout from the two 64-bit halves.
        return  
                    toPaddedHex(msb >> 32, 8) + "-"
                +   toPaddedHex(msb >> 16, 4) + "-"
                +   toPaddedHex(msb, 4) + "-"
                +   toPaddedHex(lsb >> 48, 4) + "-"
                +   toPaddedHex(lsb, 12);
    }

    private static String toPaddedHex(long v, int places) {
        // The extra top bit keeps leading zeros, and substring(1) drops it. Example: v=0xAB,
        // places=4 gives 0x100AB, then "100ab", then "00ab".
        long mask = 1L << (places << 2);
        return Long.toHexString(mask | (v & (mask - 1))).substring(1);
    }

    private static char [] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    private static byte [] base64DecodeTable = new byte[256];

    public static String base64Encode(byte [] source) {
        // Every started group of three bytes yields four chars. Example: 5 bytes gives 8 chars,
        // and an empty input gives "".
        char [] result = new char[((source.length + 2) / 3) * 4];
        int offset = 0;
        int index = 0;
        while (index < source.length) {
            boolean arraysIndex1Handled = false;
            boolean arraysIndex2Handled = false;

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

            // A missing input byte selects index 64, the "=" padding char.
            result[offset + 3] = base64Alphabet[arraysIndex2Handled ? temp & 0x3F/*6bits*/ : 64];
            temp >>= 6;
            result[offset + 2] = base64Alphabet[arraysIndex1Handled ? temp & 0x3F : 64];
            temp >>= 6;
            result[offset + 1] = base64Alphabet[temp & 0x3F];
            temp >>= 6;
            result[offset] = base64Alphabet[temp & 0x3F];

            offset += 4;
            // Together with the two increments above, this advances exactly three input bytes per
            // group.
            index ++;
        }
        
        return new String(result);
    }   

    public static byte [] base64Decode(String source) {
        char [] sourceArray = source.toCharArray();
        
        int tempLen = sourceArray.length;
        for (int ix = 0; ix < sourceArray.length; ix++) {
            // Chars above 0xFF are checked first so the 256-entry table is never indexed out of
            // range.
            if ((sourceArray[ix] > 0xFF) || (base64DecodeTable[sourceArray[ix]] < 0)) {
                tempLen --; // ignore non-valid chars
            }
        }   
        
        // Four valid chars give three bytes, and a remainder of 3 or 2 chars adds 2 or 1 bytes.
        // Example: 6 chars give 3 + 1 = 4 bytes.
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
                -1 : base64DecodeTable[sourceArray[ix]];
                
            if ( value >= 0 ) {
                accum <<= 6;
                shift += 6;
                accum |= value;
                // Each char adds six bits, and a byte is emitted whenever eight are pending. Bits
                // shifted past the top of accum are never read again.
                if ( shift >= 8 ) {
                    shift -= 8;
                    out[index++] = 
                        (byte) ((accum >> shift) & 0xff);
                }
            }
        }
            
        // Throws Error, not an Exception, when the bytes written differ from the length computed
        // above.
        if (index != out.length) {
            throw new Error("Miscalculated data length (wrote " +
                            index + " instead of " + out.length + ")");
        }
            
        return out;
    }
        
    // simple sql quoting helper
    public static String quote(String s) {
        // Wraps the text in single quotes, doubles embedded quotes, and writes backslash, newline,
        // CR and tab as backslash escapes.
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

    public static String unquote(String s) {
        s = s.trim();
        // Text without surrounding quotes comes back trimmed but otherwise unchanged. A lone "'"
        // yields "".
        if ( s.startsWith("'") == false || s.endsWith("'") == false) {
            return s;
        }

        StringBuffer out = new StringBuffer();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                char n = s.charAt(i + 1);
                if (n == 'n') {
                    out.append('\n');
                } else if (n == 'r') {
                    out.append('\r');
                } else if (n == 't') {
                    out.append('\t');
                } else {
                    // Any other escaped char, including a backslash, is taken literally.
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
