/*
 * Builds the Korean exception messages for an argument that is null, or null or empty, with the
 * argument's name inserted in quotes.
 */
package com.selterix.api.util;

@SuppressWarnings("Unused")
public class ThrowableMessage {

    public static String argumentNull(String sArgName) {
        return "인수 '" + sArgName + "'는 Null일 수 없습니다.";
    }

    public static String argumentNullOrEmpty(String sArgName) {
        return "인수 '" + sArgName + "'는 Null 또는 빈문자열일 수 없습니다.";
    }
}
