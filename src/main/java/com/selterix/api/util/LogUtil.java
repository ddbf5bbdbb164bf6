/*
 * Thin wrappers over android.util.Log that write every message under the single tag kTag, with one
 * pair of overloads per level from verbose to error, the second taking a Throwable whose stack
 * trace Log appends. Each returns Log's result, the number of bytes written.
 */
package com.selterix.api.util;

import android.util.Log;

public class LogUtil {

    public static final String kTag = "Flyff";

    public static int v(String sMessage) {
        return Log.v(kTag, sMessage);
    }

    public static int v(String sMessage, Throwable e) {
        return Log.v(kTag, sMessage, e);
    }

    public static int d(String sMessage) {
        return Log.d(kTag, sMessage);
    }

    public static int d(String sMessage, Throwable e) {
        return Log.d(kTag, sMessage, e);
    }

    public static int i(String sMessage) {
        return Log.i(kTag, sMessage);
    }

    public static int i(String sMessage, Throwable e) {
        return Log.i(kTag, sMessage, e);
    }

    public static int w(String sMessage) {
        return Log.w(kTag, sMessage);
    }

    public static int w(String sMessage, Throwable e) {
        return Log.w(kTag, sMessage, e);
    }

    public static int e(String sMessage) {
        return Log.e(kTag, sMessage);
    }

    public static int e(String sMessage, Throwable e) {
        return Log.e(kTag, sMessage, e);
    }
}
