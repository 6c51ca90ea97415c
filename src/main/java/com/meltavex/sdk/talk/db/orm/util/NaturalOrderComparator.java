/*
 * Walks both strings with separate indexes, comparing digit runs as whole numbers and other
 * characters by code unit. A digit run is stripped of leading zeros and then compared first by
 * length and then lexically, so numbers of any size compare without being parsed.
 */
package com.meltavex.sdk.talk.db.orm.util;

import java.util.Comparator;

/**
 * Compares strings so that runs of digits compare by their numeric value: "9.sql" comes before
 * "10.sql". Other characters compare one by one.
 */
public final class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                String numA = stripZeros(a.substring(i, endA));
                String numB = stripZeros(b.substring(j, endB));
                // A longer number (without leading zeros) is the larger one.
                if (numA.length() != numB.length()) {
                    return numA.length() - numB.length();
                }
                // Digit strings of equal length sort lexically the same way they sort numerically.
                int result = numA.compareTo(numB);
                if (result != 0) {
                    return result;
                }
                // Equal values with different padding, such as "01" and "1", count as equal here,
                // so the two indexes can drift apart.
                i = endA;
                j = endB;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // When one string runs out first, the longer remainder sorts later: "a1" against "a1b"
        // gives 0 - 1 = -1.
        return (a.length() - i) - (b.length() - j);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripZeros(String digits) {
        int k = 0;
        // Stops one character short so an all-zero run keeps a single "0": "007" becomes "7",
        // "000" becomes "0".
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
