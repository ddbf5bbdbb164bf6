/*
 * Reads typed values out of Gson trees and rejects anything of the wrong shape with
 * IllegalStateException. The key overloads first separate an absent key, which throws, from a key
 * holding JSON null, and then delegate to the element overloads, which check the type. JSON null
 * maps to a Java null for objects, arrays and strings, but fails for booleans and numbers.
 */
package com.selterix.api.util;

import android.annotation.SuppressLint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

@SuppressWarnings("Unused")
@SuppressLint("DefaultLocale")
public class GsonUtil {

    // region JsonElement
    public static JsonObject getAsJsonObject(JsonElement jeRef)
    {
        // A Java null argument, as opposed to JsonNull, fails with NullPointerException here and
        // in the other element overloads.
        if (jeRef.isJsonNull())
            return null;
        else if (jeRef.isJsonObject() == false)
            throw new IllegalStateException("JsonElement 인스턴스가 JsonObject형식이 아닙니다.");
        return (JsonObject)jeRef;
    }

    public static JsonArray getAsJsonArray(JsonElement jeRef)
    {
        if (jeRef.isJsonNull())
            return null;
        else if (jeRef.isJsonArray() == false)
            throw new IllegalStateException("JsonElement 인스턴스가 JsonArray형식이 아닙니다.");
        return (JsonArray)jeRef;
    }

    public static boolean getAsBoolean(JsonElement jeRef)
    {
        // No coercion: the string "true" or the number 1 is rejected, and JsonNull fails the
        // primitive test.
        if ((jeRef.isJsonPrimitive() == false) || (((JsonPrimitive)jeRef).isBoolean() == false))
            throw new IllegalStateException("JsonElement 인스턴스가 Boolean형식이 아닙니다.");
        return jeRef.getAsBoolean();
    }

    public static Number getAsNumber(JsonElement jeRef)
    {
        // A numeric string such as "5" is rejected rather than parsed.
        if ((jeRef.isJsonPrimitive() == false) || (((JsonPrimitive)jeRef).isNumber() == false))
            throw new IllegalStateException("JsonElement 인스턴스가 Number형식이 아닙니다.");
        return jeRef.getAsNumber();
    }

    public static String getAsString(JsonElement jeRef)
    {
        if (jeRef.isJsonNull())
            return null;
        else if ((jeRef.isJsonPrimitive() == false) || (((JsonPrimitive) jeRef).isString() == false))
            throw new IllegalStateException("JsonElement 인스턴스가 String형식이 아닙니다.");
            return jeRef.getAsString();
    }
    // endregion

    // region JsonObject
    public static JsonObject getAsJsonObject(JsonObject joRef, String sKey)
    {
        // Gson returns null for an absent key and JsonNull for an explicit null, so {} throws here
        // while {"k":null} goes on to the element check.
        JsonElement jeRef = joRef.get(sKey);
        if (jeRef == null)
            throw new IllegalStateException("key '" + sKey + "'가 존재하지 않습니다.");
        return getAsJsonObject(jeRef);
    }

    public static JsonArray getAsJsonArray(JsonObject joRef, String sKey)
    {
        JsonElement jeRef = joRef.get(sKey);
        if (jeRef == null)
            throw new IllegalStateException("key '" + sKey + "'가 존재하지 않습니다.");
        return getAsJsonArray(jeRef);
    }

    public static boolean getAsBoolean(JsonObject joRef, String sKey)
    {
        JsonElement jeRef = joRef.get(sKey);
        if (jeRef == null)
            throw new IllegalStateException("key '" + sKey + "'가 존재하지 않습니다.");
        return getAsBoolean(jeRef);
    }

    public static Number getAsNumber(JsonObject joRef, String sKey)
    {
        JsonElement jeRef = joRef.get(sKey);
        if (jeRef == null)
            throw new IllegalStateException("key '" + sKey + "'가 존재하지 않습니다.");
        return getAsNumber(jeRef);
    }

    public static String getAsString(JsonObject joRef, String sKey)
    {
        JsonElement jeRef = joRef.get(sKey);
        if (jeRef == null)
            throw new IllegalStateException("key '" + sKey + "'가 존재하지 않습니다.");
        return getAsString(jeRef);
    }
    // endregion
}
