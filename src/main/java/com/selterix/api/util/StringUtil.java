/*
 * Tells whether a string is null or has no characters.
 */
package com.selterix.api.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String sValue) {
        return (sValue == null) || sValue.isEmpty();
    }
}
