/*
 * Writes log lines under common.TAG with a shared marker prefix.
 */
package com.meltafen.utils;

import android.content.Context;
import android.util.Log;

import com.meltafen.common;

/**
 * SDK log lines. The message is a format only when arguments are passed.
 */
public class OKGLog
{
    public static void i(Context context, String msg, Object... args)
    {
        Log.i(common.TAG, "=== SDK Log === " + format(msg, args));
    }

    public static void e(Context context, String msg, Object... args)
    {
        Log.e(common.TAG, "=== SDK Log === " + format(msg, args));
    }

    public static void e(Context context, Exception ex, String msg)
    {
        // ex is also passed to Log.e, which appends its stack trace.
        Log.e(common.TAG, "=== SDK Log === " + msg + "," + (ex == null ? "" : ex.getMessage()), ex);
    }

    private static String format(String msg, Object... args)
    {
        if (msg == null) return "";
        // With no arguments the message is logged as is, so a literal % needs no escaping; with
        // arguments, "%s end" and "x" give "x end".
        return args != null && args.length > 0 ? String.format(msg, args) : msg;
    }
}
