/*
 * Builds GET URLs from the PlatformURL setting plus a path with URL-encoded parameters, sends them
 * through common.Http_GET, and parses the JSON answer into a code and data. request turns
 * transport failures, non-200 answers and non-JSON text into code -1 with a message.
 * GMPay_CreateOrder and PurchaseV3Finish then reshape the data for their callers.
 */
package com.meltafen.utils;

import com.meltafen.GMInterface;
import com.meltafen.common;
import com.meltafen.model.AppConfigModel;
import com.meltafen.model.EnumDT;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls of the platform server, whose address is the PlatformURL setting. It answers
 * {"Code":0,"Msg":"","Data":{...}}; results come back on the main thread.
 */
public class PlatformAPI
{
    public static PlatformAPI init()
    {
        return new PlatformAPI();
    }

    /**
     * Creates a platform order; onSuccess gets its OrderSN.
     */
    public void GMPay_CreateOrder(EnumDT.ENPayTypeId payType, final GMInterface.onResult cb)
    {
        request("Pay/CreateOrder?PayType=" + encode(payType.name()), (code, data)->{
            // A code-0 answer with no Data object is still reported as an error, with code -1, so
            // callers never get success without an order.
            if (code == 0 && data != null)
                cb.onSuccess(0, ((JSONObject) data).optString("OrderSN"));
            else
                cb.onError(code == 0 ? -1 : code, String.valueOf(data));
        });
    }

    /**
     * Finishes a Google Play purchase on the platform, paired with OrderSN or, when it is empty, the
     * newest unfinished order. Code 0 gives a Map of the order (Status, OrderSN, GameOrderSN,
     * ChannelOrderSN, Currency, Price, ItemCode); any other code gives its message, 10011 for a
     * purchase already finished.
     */
    public void PurchaseV3Finish(String purchaseJson, String OrderSN, boolean reissue, final GMInterface.AsyncListener listener)
    {
        String path = "Pay/PurchaseV3Finish?PurchaseJSON=" + encode(purchaseJson) + "&OrderSN=" + encode(OrderSN) + "&Reissue=" + (reissue ? 1 : 0);
        request(path, (code, data)->{
            // Errors pass through unchanged: the code with its message text, or -1 with the
            // failure text.
            if (code != 0 || data == null) {
                listener.onResult(code, data);
                return;
            }
            JSONObject json = (JSONObject) data;
            Map<String, Object> result = new LinkedHashMap<>();
            // Copies the Data object's top-level keys into a Map; nested objects stay as
            // JSONObject values.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, json.opt(key));
            }
            listener.onResult(0, result);
        });
    }

    private void request(String path, final GMInterface.AsyncListener listener)
    {
        // PlatformURL is read on every request, and the path is appended after a slash.
        final String url = AppConfigModel.init().getString("PlatformURL") + "/" + path;
        OKGLog.i(common.mContext, "PlatformAPI request %s", url);
        common.Http_GET(url, (success, response)->{
            int code = -1;
            // The default for a failed request; response holds the error text or the non-200 body.
            Object data = "Platform request failed: " + response;
            if (success) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing Code reads as -1.
                    code = json.optInt("Code", -1);
                    // For code 0, data is the Data object, which may be null; for any other code
                    // it is the Msg text.
                    data = code == 0 ? json.optJSONObject("Data") : json.optString("Msg");
                } catch (Exception e) {
                    data = "Platform answer is not JSON: " + response;
                }
            }
            final int resultCode = code;
            final Object resultData = data;
            // Http_GET calls back on its worker thread, so the listener is posted to the main
            // thread.
            common.postMainThread(()->listener.onResult(resultCode, resultData));
        });
    }

    private static String encode(String value)
    {
        try {
            // null encodes as an empty value, and spaces become +, e.g. "a b" gives a+b.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
