/*
 * Sells one-time Google Play products and settles each purchase with the game platform's backend.
 * buy() sets a busy flag, stores the caller's listener and connects the billing client. It then
 * replays any purchase that is still owned (checkAbnormalOrder) and creates a platform order. Next
 * it looks up the product and opens the purchase screen, whose result reaches
 * mPurchasesUpdatedListener. That listener sends the receipt to PurchaseV3Finish, consumes the
 * token and reports success. The client, the listener, the busy flag and the context are static
 * and shared by every instance, and cbSuccess, cbError and the abnormal path all end through
 * dismiss(), which clears the flag and closes the connection.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.common;
import com.meltafen.model.AppConfigModel;
import com.meltafen.model.EnumDT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InAppBillingUtilV3 {
    /**
     * Static, so each new instance's constructor replaces it for all instances. buy() casts it to
     * Activity when opening the purchase screen, so the purchase flow needs an Activity here.
     */
    public static Context mContext;

    /**
     * Shared client: connect() creates it when it is absent or not ready, and dismiss() ends and
     * clears it once a flow finishes.
     */
    private static BillingClient mBillingClient;

    /**
     * Replaced by every accepted buy() call. cbSuccess, cbError and the abnormal-order path all
     * report through this field, not through a captured parameter.
     */
    private static OnInAppBillingListener mOnInAppBillingListener;

    /**
     * Busy flag: true from an accepted buy() until dismiss(), and a buy() arriving meanwhile is
     * rejected without touching the running flow.
     */
    public static boolean mBilling = false;

    /**
     * Platform order number from GMPay_CreateOrder. Kept per instance and used only in the
     * purchase callback's log lines.
     */
    private String OrderSN_Temporary = "";

    public InAppBillingUtilV3(Context context) {
        mContext = context;
    }

    /**
     * 检查Google Play服务可用性
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Returns true only when Play services report ConnectionResult.SUCCESS. Any other status,
        // or an exception (logged), gives false.
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            if (googleApiAvailability == null) return false;
            int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
            return result == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            OKGLog.e(context, e, "isGooglePlayServicesAvailable catch");
        }
        return false;
    }

    /**
     * 结单成功回调
     */
    private void cbSuccess(String OrderSN, String GameOrderSN, String ChannelOrderSN) {
        // dismiss() runs before the listener, so the busy flag is already cleared and the
        // connection closed when onSuccess fires; a new buy() started from onSuccess is accepted.
        dismiss();
        if (mOnInAppBillingListener != null) {
            mOnInAppBillingListener.onSuccess(OrderSN, GameOrderSN, ChannelOrderSN);
        }
    }

    /**
     * 回调错误
     */
    private void cbError(int code, String msg, Object... args) {
        // Also calls dismiss() first. With no listener set, nothing is logged or reported, but the
        // flag is still cleared.
        dismiss();
        if (mOnInAppBillingListener != null) {
            String message = msg == null ? "" : msg;
            // msg is treated as a format string only when args are given; for example "%s
            // ResponseCode=%s" with ("T", 6) becomes "T ResponseCode=6". Without args the text is
            // passed as is, so a literal '%' cannot break formatting.
            if (args != null && args.length > 0) {
                message = String.format(message, args);
            }
            OKGLog.e(mContext, "mOnInAppBillingListener.onError code=%s,msg=%s", code, message);
            mOnInAppBillingListener.onError(code, message);
        }
    }

    /**
     * Google Play支付结果回调：结单并消耗订单
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {

        // Called by the billing client after launchBillingFlow. It is also the client's purchase
        // listener for the whole connection.
        int responseCode = billingResult.getResponseCode();
        Logs("InAppBillingUtilV3.PurchasesUpdatedListener 收到Google Play支付回调 ResponseCode=" + responseCode);

        // Only OK continues. USER_CANCELED maps to code 1, and every other code, listed or not,
        // falls to default and maps to 10100 with the numeric response code appended.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                cbError(1, "User Canceled");
                return;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                cbError(10100, "%s ResponseCode=%s",
                        Res.getString(mContext, "sdk_GPPurchaseError"),
                        responseCode);
                return;
        }

        // A null list with an OK code is reported as 10101.
        if (purchases == null) {
            Logs("InAppBillingUtilV3.PurchasesUpdatedListener purchases is null");
            cbError(10101, Res.getString(mContext, "InAppBillingError_PurchaseNull"));
            return;
        }

        try {

            Logs("InAppBillingUtilV3.PurchasesUpdatedListener purchases.size=%s", purchases.size());
            // An empty list is reported with code 1, the same code as a user cancel.
            if (purchases.size() == 0) {
                cbError(1, "Purchase order null！");
                return;
            }

            Purchase purchase = null;

            // Takes the first PURCHASED entry and skips PENDING ones. If no entry is PURCHASED,
            // the loop leaves purchase null and the flow ends with code 1.
            for (Purchase p : purchases) {
                String logs = "InAppBillingUtilV3.PurchasesUpdatedListener Purchases列表详情订单信息";
                logs += String.format(" OrderId=%s", p.getOrderId());
                logs += String.format(" Skus=%s", p.getSkus());
                logs += String.format(" PurchaseState=%s", p.getPurchaseState());
                OKGLog.i(mContext, logs);

                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchase = p;
                    break;
                }
            }

            if (purchase == null) {
                OKGLog.i(mContext, "InAppBillingUtilV3.PurchasesUpdatedListener 找不到支付成功的订单");
                cbError(1, "Purchase not completed！");
                return;
            }

            // The original JSON is the receipt the platform verifies, and the purchase token is
            // kept for consumption after the platform answers.
            String OrderId = purchase.getOrderId();
            String PurchaseToken = purchase.getPurchaseToken();
            String VerifyData = purchase.getOriginalJson();

            Log.i(common.TAG, "=== SDK Log === ===================================== 回调的内购信息 =============================================");
            String logs = "InAppBillingUtilV3.PurchasesUpdatedListener 内购订单详情";
            logs += String.format(" OrderSN=%s", OrderSN_Temporary);
            logs += String.format(" OrderId=%s", OrderId);
            logs += String.format(" Skus=%s", purchase.getSkus());
            logs += String.format(" PurchaseState=%s", purchase.getPurchaseState());
            logs += String.format(" VerifyData=%s", VerifyData);
            OKGLog.i(mContext, logs);
            Log.i(common.TAG, "=== SDK Log === ================================= END 回调的内购信息 END =========================================");

            // The third argument is false here and true in checkAbnormalOrder's replay. The
            // callback's code decides the branch: 10011, other non-zero codes, or 0.
            PlatformAPI.init().PurchaseV3Finish(VerifyData, "", false, (code, asyncResult) -> {

                // 10011 must be tested before the general non-zero check. Otherwise the token
                // would not be consumed and the item would stay owned, blocking another purchase
                // of it.
                if (code == 10011) {
                    //消耗订单
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                    // The consume result is ignored, and the error is reported right away without
                    // waiting for it.
                    mBillingClient.consumeAsync(consumeParams, (consumeResult, consumedToken) -> {
                    });
                    OKGLog.e(mContext, "InAppBillingUtilV3.PurchasesUpdatedListener 平台结单失败，发现重复结单 OrderSN=%s OrderId=%s errMsg=%s",
                            OrderSN_Temporary, OrderId, asyncResult);
                    cbError(code, asyncResult.toString());
                    return;
                }

                // Any other non-zero code from the platform ends the flow with that code, and the
                // token stays unconsumed.
                if (code != 0) {
                    OKGLog.e(mContext, "InAppBillingUtilV3.PurchasesUpdatedListener 平台结单失败 OrderSN=%s OrderId=%s errMsg=%s",
                            OrderSN_Temporary, OrderId, asyncResult);
                    cbError(code, asyncResult.toString());
                    return;
                }

                // Code 0 with no result data is reported as code 1, also without consuming.
                if (asyncResult == null) {
                    OKGLog.e(mContext, "InAppBillingUtilV3.PurchasesUpdatedListener 平台结单成功但是 asyncResult is null");
                    cbError(1, "Purchase not completed！");
                    return;
                }

                //消耗订单
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                // Success is reported only inside the consume callback, after the consume
                // finishes, whatever consumeResult says. The platform result is read as a Map of
                // order fields.
                mBillingClient.consumeAsync(consumeParams, (consumeResult, consumedToken) -> {

                    Map result = (Map) asyncResult;
                    // Status selects whether the analytics purchase event fires below.
                    int status = MapUtil.getInt(result, "Status");
                    String OrderSN = MapUtil.getString(result, "OrderSN");
                    String GameOrderSN = MapUtil.getString(result, "GameOrderSN");
                    String ChannelOrderSN = MapUtil.getString(result, "ChannelOrderSN");

                    /**
                     *  这 4 个参数是为了打点
                     */
                    String Currency = MapUtil.getString(result, "Currency");
                    String Price = MapUtil.getString(result, "Price");
                    String ItemCode = MapUtil.getString(result, "ItemCode");

                    String resultLogs = "InAppBillingUtilV3.PurchasesUpdatedListener 结单成功，订单详情：";
                    resultLogs += String.format(" Status=%s", status);
                    resultLogs += String.format(" OrderSN=%s", OrderSN);
                    resultLogs += String.format(" GameOrderSN=%s", GameOrderSN);
                    resultLogs += String.format(" ChannelOrderSN=%s", ChannelOrderSN);
                    resultLogs += String.format(" Currency=%s", Currency);
                    resultLogs += String.format(" Price=%s", Price);
                    resultLogs += String.format(" ItemCode=%s", ItemCode);
                    OKGLog.i(mContext, resultLogs);

                    /**
                     * 打点
                     */
                    if (status == 2) {
                        AnalyUtil.init(mContext).Purchase(OrderSN, Price, Currency, ItemCode);
                    }

                    // The three order numbers come from the platform's response, not from Google's
                    // purchase object.
                    cbSuccess(OrderSN, GameOrderSN, ChannelOrderSN);
                });
            });

        } catch (Exception e) {
            // Covers only code run directly in this callback. Exceptions thrown later inside the
            // PurchaseV3Finish or consumeAsync lambdas happen outside this try block. Caught
            // exceptions map to code 2 with the exception message.
            OKGLog.e(mContext, e, "InAppBillingUtilV3.PurchasesUpdatedListener catch error");
            cbError(2, e.getMessage());
        }
    };

    /**
     * onConnectSuccess fires once the client is ready, or at once if it already was.
     * onConnectError fires on disconnect or when setup throws.
     */
    public interface OnConnectListener {
        void onConnectSuccess();

        void onConnectError();
    }

    public void connect() {
        connect(null);
    }

    /**
     * Reuses the shared client when it is ready. Otherwise it builds a new one with pending
     * purchases enabled and mPurchasesUpdatedListener attached, then starts an asynchronous
     * connection.
     */
    public void connect(OnConnectListener onConnectListener) {
        try {
            // A client that exists but is not ready is replaced by a new one rather than
            // reconnected.
            if (mBillingClient == null || !mBillingClient.isReady()) {
                mBillingClient = BillingClient.newBuilder(mContext)
                        .enablePendingPurchases()
                        .setListener(mPurchasesUpdatedListener)
                        .build();
                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        // A setup result other than OK is only logged, and onConnectListener gets
                        // neither callback on this path.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Logs("onBillingSetupFinished onConnectError responseCode=" + responseCode);
                        } else {
                            Logs("onBillingSetupFinished onConnectSuccess");
                            if (onConnectListener != null) {
                                onConnectListener.onConnectSuccess();
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Logs("onBillingServiceDisconnected");
                        // In buy() this surfaces as code 99. In query() it surfaces as the
                        // synthetic 100000 result.
                        if (onConnectListener != null) {
                            onConnectListener.onConnectError();
                        }
                    }
                });

            } else {
                // The client is already ready, so success is reported synchronously on the
                // caller's thread.
                if (onConnectListener != null) {
                    onConnectListener.onConnectSuccess();
                }
            }

        } catch (Exception e) {
            // An exception while building or starting the client is reported as a connection
            // error.
            OKGLog.e(mContext, e, "connect google play error");
            if (onConnectListener != null) {
                onConnectListener.onConnectError();
            }
        }
    }

    /**
     * Looks up in-app product details for skuList, independent of the busy flag and without
     * calling dismiss(), so the connection stays open afterwards.
     */
    public void query(List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        connect(new OnConnectListener() {
            @Override
            public void onConnectSuccess() {
                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);
            }

            @Override
            public void onConnectError() {
                if (skuDetailsResponseListener != null) {
                    // A connection failure is passed to the caller as a made-up BillingResult with
                    // response code 100000, message "connect error" and a null details list.
                    BillingResult billingResult = BillingResult.newBuilder()
                            .setResponseCode(100000)
                            .setDebugMessage("connect error")
                            .build();
                    skuDetailsResponseListener.onSkuDetailsResponse(billingResult, null);
                }
            }
        });
    }

    public void buy(String ItemCode, OnInAppBillingListener onInAppBillingListener) {

        // A second buy() during a running flow gets code 1. It does not replace the stored
        // listener and does not call dismiss(), so the running purchase continues unaffected.
        if (mBilling) {
            if (onInAppBillingListener != null) {
                OKGLog.e(mContext, Res.getString(mContext, "sdk_api_payapierror100"));
                onInAppBillingListener.onError(1, Res.getString(mContext, "sdk_api_payapierror100"));
            }
            return;
        }

        OKGLog.i(common.mContext, "InAppBillingUtilV3.buy 开始购买");
        // The flag and listener must be set before connecting, because every later callback
        // reaches the caller only through the static listener field.
        mBilling = true;
        mOnInAppBillingListener = onInAppBillingListener;
        connect(new OnConnectListener() {
            @Override
            public void onConnectSuccess() {

                OKGLog.i(common.mContext, "InAppBillingUtilV3.buy.onConnectSuccess 链接Google Play成功，开始异常订单检查");

                //检查异常订单
                checkAbnormalOrder(new OnAbnormalHandleListener() {
                    @Override
                    public void onAbnormalOrder(String OrderSN, String GameOrderSN, String ChannelOrderSN) {
                        OKGLog.i(common.mContext, "InAppBillingUtilV3.buy.checkAbnormalOrder.onAbnormalOrder 发现异常订单OrderSN=%s,GameOrderSN=%s,ChannelOrderSN=%s", OrderSN, GameOrderSN, ChannelOrderSN);
                        // Same order as cbSuccess: the flag is cleared and the connection closed
                        // before the listener is told.
                        dismiss();
                        if (mOnInAppBillingListener != null) {
                            mOnInAppBillingListener.onAbnormalOrder(OrderSN, GameOrderSN, ChannelOrderSN);
                        }
                    }

                    @Override
                    public void onEnd() {
                        OKGLog.i(common.mContext, "InAppBillingUtilV3.buy 异常订单检查结束，开始创建平台订单");

                        /**
                         * 创建平台订单OrderSN
                         */
                        PlatformAPI.init().GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object result) {

                                OrderSN_Temporary = String.valueOf(result);
                                OKGLog.i(common.mContext, "InAppBillingUtilV3.buy 平台订单创建成功OrderSN=%s ,向谷歌请求查询库存", OrderSN_Temporary);

                                // Queries details for just the requested item code as an in-app
                                // product.
                                List<String> skuList = new ArrayList<>();
                                skuList.add(ItemCode);
                                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                                skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, skuDetailsList) -> {

                                    int responseCode = billingResult.getResponseCode();

                                    OKGLog.i(common.mContext, "InAppBillingUtilV3.buy.mBillingClient.querySkuDetailsAsync 查询库存结束ResponseCode=%s", responseCode);

                                    // 判断responseCode是否为成功响应码
                                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                                        Logs("SkuDetailsResponseListener ResponseCode=" + responseCode);
                                        cbError(10000, String.format("%s, ResponseCode=%s",
                                                Res.getString(mContext, "sdk_onQueryFail"),
                                                responseCode));
                                        return;
                                    }

                                    // 判断skuDetailsList是否为null
                                    if (skuDetailsList == null) {
                                        Logs("SkuDetailsResponseListener skuDetailsList is null");
                                        cbError(1001, String.format("%s 1", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    } else if (skuDetailsList.size() <= 0) {
                                        Logs("SkuDetailsResponseListener skuDetailsList size <= 0");
                                        cbError(1001, String.format("%s 2", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    }

                                    SkuDetails skuDetails = null;
                                    // The match ignores case, and with no break the last matching
                                    // entry wins.
                                    for (SkuDetails checkSku : skuDetailsList) {
                                        if (checkSku.getSku().equalsIgnoreCase(ItemCode)) {
                                            skuDetails = checkSku;
                                        }
                                    }

                                    if (skuDetails == null) {
                                        Logs("SkuDetailsResponseListener SKU is null");
                                        cbError(1001, String.format("%s 3", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    }

                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    // Requires mContext to be an Activity; a different Context
                                    // would fail the cast here, inside this asynchronous callback.
                                    BillingResult launchResult = mBillingClient.launchBillingFlow((Activity) mContext, flowParams);
                                    int launchResponseCode = launchResult.getResponseCode();
                                    // OK means only that the purchase screen opened. The busy flag
                                    // stays set until mPurchasesUpdatedListener reports the
                                    // outcome.
                                    if (launchResponseCode == BillingClient.BillingResponseCode.OK) {
                                        Logs("mSkuDetailsResponseListener.mBillingClient.launchBillingFlow responseCode = OK 启动支付界面成功");
                                    } else {
                                        Logs("mSkuDetailsResponseListener.mBillingClient.launchBillingFlow responseCode = " + launchResponseCode + " 启动支付界面失败");
                                        cbError(10002, Res.getString(mContext, "sdk_GPPurchase3"));
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String info) {
                                OKGLog.i(common.mContext, "InAppBillingUtilV3.buy 平台订单创建失败，code=%s errMsg=%s", code, info);
                                cbError(code, info);
                            }
                        });
                    }
                });

            }

            @Override
            public void onConnectError() {
                // Billing service disconnect or setup exception during buy() is reported as code
                // 99.
                cbError(99, "In app purchase server disconnection");
            }
        });
    }

    /**
     * onEnd means "no owned purchase to replay, continue", and onAbnormalOrder means one was
     * replayed and settled. On error paths neither is called, and cbError reports instead.
     */
    public interface OnAbnormalHandleListener {
        void onAbnormalOrder(String OrderSN, String GameOrderSN, String ChannelOrderSN);

        void onEnd();
    }

    /**
     * With no client it calls onEnd at once, so buy() proceeds to order creation. Otherwise it
     * lists owned in-app purchases, meaning paid items that have not yet been consumed.
     */
    public void checkAbnormalOrder(OnAbnormalHandleListener onAbnormalHandleListener) {

        if (mBillingClient == null) {
            OKGLog.i(common.mContext, "InAppBillingUtilV3.checkAbnormalOrder mBillingClient is null 无法链接google服务器");
            if (onAbnormalHandleListener != null) {
                onAbnormalHandleListener.onEnd();
            }
            return;
        }

        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {

            // A null list ends the flow with 10101 and never calls onEnd, so buy() stops here.
            if (purchases == null) {
                Logs("InAppBillingUtilV3.checkAbnormalOrder purchases is null");
                cbError(10101, Res.getString(mContext, "InAppBillingError_PurchaseNull"));
                return;
            }

            try {

                Logs("InAppBillingUtilV3.checkAbnormalOrder purchases.size=%s", purchases.size());
                // An empty list is the normal case and the only one besides a null client that
                // lets buy() continue.
                if (purchases.size() == 0) {
                    /**
                     * 检查异常订单结束，没有发现异常订单
                     */
                    if (onAbnormalHandleListener != null) {
                        onAbnormalHandleListener.onEnd();
                    }
                    return;
                }

                Purchase purchase = null;

                // As in the purchase callback, the first PURCHASED entry is taken. A list holding
                // only PENDING entries ends with code 1 and no onEnd, so buy() stops.
                for (Purchase p : purchases) {
                    String logs = "InAppBillingUtilV3.checkAbnormalOrder Purchases列表详情订单信息";
                    logs += String.format(" OrderId=%s", p.getOrderId());
                    logs += String.format(" Skus=%s", p.getSkus());
                    logs += String.format(" PurchaseState=%s", p.getPurchaseState());
                    OKGLog.i(mContext, logs);

                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchase = p;
                        break;
                    }
                }

                if (purchase == null) {
                    OKGLog.i(mContext, "InAppBillingUtilV3.checkAbnormalOrder 找不到支付成功的订单");
                    cbError(1, "Purchase not completed！");
                    return;
                }

                /**
                 * 内购消耗行为配置，默认0
                 */
                int PurchaseConsumeType = AppConfigModel.init().getInt("PurchaseConsumeType", 0);

                String OrderId = purchase.getOrderId();
                String PurchaseToken = purchase.getPurchaseToken();
                String VerifyData = purchase.getOriginalJson();

                Log.i(common.TAG, "=== SDK Log === ===================================== 回调的内购信息 =============================================");
                String logs = "InAppBillingUtilV3.checkAbnormalOrder 内购订单详情";
                logs += String.format(" OrderId=%s", OrderId);
                logs += String.format(" PurchaseConsumeType=%s", PurchaseConsumeType);
                logs += String.format(" Skus=%s", purchase.getSkus());
                logs += String.format(" PurchaseState=%s", purchase.getPurchaseState());
                logs += String.format(" VerifyData=%s", VerifyData);
                OKGLog.i(mContext, logs);
                Log.i(common.TAG, "=== SDK Log === ================================= END 回调的内购信息 END =========================================");

                // For 0 or 1 the token is consumed before the platform call, so the item is
                // released even if settlement then fails. For other values consumption waits for
                // platform success. The consume result is only logged.
                if (PurchaseConsumeType == 0 || PurchaseConsumeType == 1) {
                    //消耗订单
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                    mBillingClient.consumeAsync(consumeParams, (consumeResult, consumedToken) -> {
                        OKGLog.i(mContext, "InAppBillingUtilV3.checkAbnormalOrder 消耗订单成功,OrderId=%s PurchaseConsumeType=%s", OrderId, PurchaseConsumeType);
                    });
                }

                // Passes true as the third argument, the replay form of the same settlement call
                // used after a fresh purchase.
                PlatformAPI.init().PurchaseV3Finish(VerifyData, "", true, (code, asyncResult) -> {

                    // Every non-zero code is an error here; unlike the purchase callback, 10011
                    // gets no consume or special handling.
                    if (code != 0) {
                        OKGLog.e(mContext, "InAppBillingUtilV3.checkAbnormalOrder 平台补单失败 OrderId=%s errMsg=%s", OrderId, asyncResult);
                        cbError(code, asyncResult.toString());
                        return;
                    }

                    if (asyncResult == null) {
                        OKGLog.e(mContext, "InAppBillingUtilV3.checkAbnormalOrder 平台补单成功但是 asyncResult is null");
                        cbError(1, "Purchase not completed！");
                        return;
                    }

                    //消耗订单
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                    // After the platform confirms, the token is consumed. For type 0 or 1 this is
                    // a second consume request for the same token, and the abnormal callback fires
                    // only once it returns.
                    mBillingClient.consumeAsync(consumeParams, (consumeResult, consumedToken) -> {
                        OKGLog.i(mContext, "InAppBillingUtilV3.checkAbnormalOrder 消耗订单成功,OrderId=%s PurchaseConsumeType=%s", OrderId, PurchaseConsumeType);

                        Map result = (Map) asyncResult;
                        int status = MapUtil.getInt(result, "Status");
                        String OrderSN = MapUtil.getString(result, "OrderSN");
                        String GameOrderSN = MapUtil.getString(result, "GameOrderSN");
                        String ChannelOrderSN = MapUtil.getString(result, "ChannelOrderSN");

                        /**
                         *  这 4 个参数是为了打点
                         */
                        String Currency = MapUtil.getString(result, "Currency");
                        String Price = MapUtil.getString(result, "Price");
                        String ItemCode = MapUtil.getString(result, "ItemCode");

                        String resultLogs = "InAppBillingUtilV3.checkAbnormalOrder 补单成功，订单详情：";
                        resultLogs += String.format(" Status=%s", status);
                        resultLogs += String.format(" OrderSN=%s", OrderSN);
                        resultLogs += String.format(" GameOrderSN=%s", GameOrderSN);
                        resultLogs += String.format(" ChannelOrderSN=%s", ChannelOrderSN);
                        resultLogs += String.format(" Currency=%s", Currency);
                        resultLogs += String.format(" Price=%s", Price);
                        resultLogs += String.format(" ItemCode=%s", ItemCode);
                        OKGLog.i(mContext, resultLogs);

                        /**
                         * 打点
                         */
                        if (status == 2) {
                            // Same analytics rule as for a fresh purchase: only Status 2 is
                            // recorded.
                            AnalyUtil.init(mContext).Purchase(OrderSN, Price, Currency, ItemCode);
                        }

                        // Calls onAbnormalOrder instead of onEnd, which makes buy() finish without
                        // creating a new order.
                        if (onAbnormalHandleListener != null) {
                            onAbnormalHandleListener.onAbnormalOrder(OrderSN, GameOrderSN, ChannelOrderSN);
                        }
                    });
                });

            } catch (Exception e) {
                OKGLog.e(mContext, e, "InAppBillingUtilV3.checkAbnormalOrder error");
                // Only exceptions raised directly in this callback land here, and they map to code
                // 2.
                cbError(2, e.getMessage());
            }
        });
    }

    /**
     * Always clears the busy flag. The connection is ended and the reference cleared only when the
     * client is ready; a not-ready client stays referenced until connect() replaces it.
     */
    public static void dismiss() {
        mBilling = false;
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Forwards a format string and its arguments to the info logger with the current context.
     */
    public void Logs(String info, Object... args) {
        OKGLog.i(mContext, info, args);
    }

    /**
     * onError codes seen in this class include 1, 2, 99, 1001, 10000, 10002, 10100, 10101, 10011,
     * and any code returned by the platform.
     */
    public interface OnInAppBillingListener {
        void onSuccess(String OrderSN, String GameOrderSN, String ChannelOrderSN);

        void onError(int code, String msg);

        void onAbnormalOrder(String OrderSN, String GameOrderSN, String ChannelOrderSN);
    }
}
