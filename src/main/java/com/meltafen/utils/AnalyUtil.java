/*
 * Sends a Purchase event with the order, price, currency and item to XMLogManager, after logging
 * the same parameters.
 */
package com.meltafen.utils;

import android.content.Context;

import com.xm.xmlog.XMLogManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics events, handed to the XM log service.
 */
public class AnalyUtil
{
    private final Context mContext;

    public AnalyUtil(Context context)
    {
        mContext = context;
    }

    public static AnalyUtil init(Context context)
    {
        return new AnalyUtil(context);
    }

    public void Purchase(String OrderSN, String Price, String Currency, String ItemCode)
    {
        // LinkedHashMap keeps the keys in insertion order, both in the log line and in the event.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("OrderSN", OrderSN);
        params.put("Price", Price);
        params.put("Currency", Currency);
        params.put("ItemCode", ItemCode);
        OKGLog.i(mContext, "AnalyUtil.Purchase %s", params);
        XMLogManager.getInstance().onEvent("Purchase", params);
    }
}
