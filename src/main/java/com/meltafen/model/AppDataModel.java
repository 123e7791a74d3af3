/*
 * Wraps one private SharedPreferences file with string get and set; init binds it to
 * common.mContext.
 */
package com.meltafen.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltafen.common;

/**
 * The SDK's persistent key/value store, kept in SharedPreferences apart from the SQLite tables.
 */
public class AppDataModel
{
    private final SharedPreferences mPreferences;

    public AppDataModel(Context context)
    {
        mPreferences = context.getSharedPreferences("meltafen_sdk_appdata", Context.MODE_PRIVATE);
    }

    public static AppDataModel init()
    {
        return new AppDataModel(common.mContext);
    }

    public String getString(String key)
    {
        // A key that was never set reads as an empty string, never null.
        return mPreferences.getString(key, "");
    }

    public void set(String key, String value)
    {
        // apply writes to disk asynchronously, but the in-memory value is visible to the next get
        // at once.
        mPreferences.edit().putString(key, value).apply();
    }
}
