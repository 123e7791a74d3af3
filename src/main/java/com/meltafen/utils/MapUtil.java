/*
 * Reads Map values as a String or an int, with fallbacks instead of exceptions.
 */
package com.meltafen.utils;

import java.util.Map;

/**
 * Typed reads from a Map: a missing or null value gives "" or 0.
 */
public class MapUtil
{
    public static String getString(Map map, String key)
    {
        if (map == null) return "";
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    public static int getInt(Map map, String key)
    {
        if (map == null) return 0;
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            // Text is trimmed, so "12 " gives 12; non-numeric text gives 0, and a null value
            // arrives here as the text null and also gives 0.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
