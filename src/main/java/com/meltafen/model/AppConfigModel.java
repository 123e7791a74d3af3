/*
 * Reads SDK settings from the app's manifest meta-data through Res.getMetaData and the shared
 * common.mContext.
 */
package com.meltafen.model;

import com.meltafen.Res;
import com.meltafen.common;

/**
 * The SDK's settings, read from the game's manifest meta-data: ConfigURLs, CheckAbnormalOrderStatus,
 * PurchaseConsumeType and PlatformURL (the platform server's address).
 */
public class AppConfigModel
{
    public static AppConfigModel init()
    {
        return new AppConfigModel();
    }

    public String getString(String key)
    {
        return Res.getMetaData(common.mContext, key);
    }

    public int getInt(String key, int defaultValue)
    {
        try {
            // Any parse failure, such as a missing or non-numeric value, gives defaultValue.
            return Integer.parseInt(getString(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
