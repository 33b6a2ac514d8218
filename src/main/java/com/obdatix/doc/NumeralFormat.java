package com.obdatix.doc;

/**
 * Static helpers that render list or page numbers as decimal, Roman or alphabetic text.
 */
class NumeralFormat {

    private static final String letters[] = { "a", "b", "c", "d", "e", "f",
        "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
        "u", "v", "w", "x", "y", "z" };

    /**
     * Greedy table in descending order with the subtractive pairs included, so 1994 becomes "m" +
     * "cm" + "xc" + "iv".
     */
    private static final String romanSymbols[] = { "m", "cm", "d", "cd", "c",
        "xc", "l", "xl", "x", "ix", "v", "iv", "i" };
    private static final int romanValues[] = { 1000, 900, 500, 400, 100, 90,
        50, 40, 10, 9, 5, 4, 1 };

    private static final int numeric = 0;
    private static final int upperRoman = 1;
    private static final int lowerRoman = 2;
    private static final int upperAlpha = 3;
    private static final int lowerAlpha = 4;
    private static final int none = 5;

    /**
     * Formats the given number according to the <code>format</code> value.
     * @param num A number to format
     * @param format numbering type, one of upperRoman, lowerRoman,
     *      upperAlpha, lowerAlpha; any other value gives decimal digits
     * @return the formatted string.
     */
    public static String format(int num, int format) {
        // numeric, none and any unknown code fall through to plain decimal. The Roman and
        // alphabetic forms throw on zero and negative numbers.
        switch (format) {
        case upperRoman:
            return NumeralFormat.toRoman(num).toUpperCase();
        case lowerRoman:
            return NumeralFormat.toRoman(num);
        case upperAlpha:
            return NumeralFormat.toAlpha(num).toUpperCase();
        case lowerAlpha:
            return NumeralFormat.toAlpha(num);
        default:
            return String.valueOf(num);
        }
    }

    /**
     * Formats the given number in "Alphabetic Paging". The numbers 1, 2,
     * 3 are formatted as "a", "b", "c", and the 27th is "aa".
     *
     * @param num A number to format
     * @return A character, or String
     */
    private static String toAlpha(final int num) {
        int alphabetLength = 26;
        if (num <= 0) {
            throw new IllegalArgumentException("Unsupported number: " + num);
        } else if (num < 0x1B) {
            return letters[num - 1];
        }
        long n = num;
        StringBuilder result = new StringBuilder();
        // determine the number of letters needed.
        int order = 0;
        int limit = 0;
        do {
            if (n <= limit) {
                --order;
                // Bijective base 26: ikey is the most the lower letters can hold, and each step
                // subtracted raises this letter by one. For 53, two steps of 26 leave 1, giving
                // "b" then "a", so "ba".
                for (int base = order; base > 0; base--) {
                    long ikey = 0;
                    long step = 1;
                    for (int i1 = 0; i1 < base; i1++) {
                        step *= 26;
                        ikey = ikey * 26 + 26;
                    }

                    int ekey = 0;
                    for (; n > ikey; n -= step) {
                        ekey++;
                    }

                    result.append(letters[ekey - 1]);
                }

                result.append(letters[(int) n - 1]);

                return result.toString();
            }
            ++order;
            limit = limit * 26 + 26;
        } while (limit <= Integer.MAX_VALUE);
        throw new IllegalArgumentException("Unsupported number: " + n);
    }

    /**
     * Formats the given number as Roman numerals.
     * @param num A number to format
     * @return the formatted string.
     */
    private static String toRoman(final int num) {
        if (num <= 0) {
            throw new IllegalArgumentException("Unsupported number: " + num);
        }

        StringBuilder retbuf = new StringBuilder();

        int number = num;

        for (int i = 0; i < romanSymbols.length; i++) {
            String sym = romanSymbols[i];
            int value = romanValues[i];
            // There is no upper bound, so 4000 gives "mmmm".
            while (number >= value) {
                number -= value;
                retbuf.append(sym);
            }
        }

        return retbuf.toString();
    }
}
