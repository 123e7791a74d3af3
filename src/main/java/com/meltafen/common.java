/*
 * Holds the Context that the SDK's models read, a clock in UTC seconds, and a GET helper that
 * reads on its own thread and reports through OnHttpResult on that same thread. postMainThread
 * moves work onto the main looper, which callers use to get back to the main thread after a
 * request.
 */
package com.meltafen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared state and helpers of the SDK. The game sets mContext to its current Activity.
 */
public class common
{
    /**
     * Static and unset until the game assigns it; AppConfigModel, AppDataModel and PlatformAPI
     * read it when they are called, so it must be set before any of them is used.
     */
    public static Context mContext;

    public static final String TAG = "MeltafenSDK";

    public interface OnHttpResult
    {
        void onResult(boolean success, String response);
    }

    /**
     * Seconds since the epoch, in UTC.
     */
    public static long getUTCTimeStamp()
    {
        // Integer division drops the milliseconds, e.g. 12999 ms gives 12.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Runs a GET request on a background thread. success is true only for HTTP 200, and response
     * is then the body; otherwise response is the error text.
     */
    public static void Http_GET(final String url, final OnHttpResult callback)
    {
        new Thread(()->{
            boolean success = false;
            String response;
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // A non-200 answer's body is read from the error stream, which may be null, hence
                // the check below.
                InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    in.close();
                }
                // With no stream, out stays empty and response is an empty string.
                response = out.toString("UTF-8");
                success = code == 200;
            }
            catch (Exception e)
            {
                // String.valueOf keeps response non-null even when the exception has no message,
                // giving the text null.
                response = String.valueOf(e.getMessage());
                Log.e(TAG, "=== SDK Log === Http_GET error url=" + url + "," + response);
            }
            finally
            {
                if (connection != null) connection.disconnect();
            }
            // The callback runs on this background thread, not the main thread; callers that touch
            // the UI must post back themselves.
            if (callback != null) callback.onResult(success, response);
        }).start();
    }

    public static void postMainThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
