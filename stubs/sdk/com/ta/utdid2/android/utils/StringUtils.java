/*
 * Stand-in for the string helper of the utdid library (com.ta.utdid2.android.utils.StringUtils).
 */
package com.ta.utdid2.android.utils;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
