/*
 * Wraps the Google Play Billing client to sell one-time in-app products. It can connect, query
 * product details, run a purchase, and recover purchases that were paid for but never finished.
 * buy takes the static mBilling guard, stores the caller's listener, and runs checkAbnormalOrder,
 * which hands over to checkLocalAbnormalOrder. It then creates a platform order, saves its number
 * with setOrderSN, and launches the purchase screen. The result arrives in
 * mPurchasesUpdatedListener, which finds the order through getOrderSN, marks it paid, consumes the
 * purchase, finishes the order, and reports through cbSuccess or cbError. Every billing call needs
 * a client set up by connect, and the order number must be stored before the purchase callback
 * reads it.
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
import com.meltafen.model.AppDataModel;
import com.meltafen.model.EnumDT;
import com.meltafen.model.OrderModel;
import com.meltafen.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves one Context, which buy later casts to Activity when it opens the purchase
 * screen.
 */
public class InAppBillingUtil {

    /**
     * Used for logging, resource strings and OrderModel construction, and cast to Activity in buy,
     * so a non-Activity Context fails only when the billing flow is launched.
     */
    public  Context mContext;
    public InAppBillingUtil(Context context){
        mContext = context;
    }

    /**
     * Null until connect runs; connect replaces it whenever the current client is missing or not
     * ready, and every query, consume and launch in this class goes through it.
     */
    BillingClient mBillingClient;
    /**
     * Set by buy and read by cbSuccess, cbError and the abnormal-order callback in buy; it keeps
     * pointing at the last buyer's listener after that purchase ends.
     */
    private OnInAppBillingListener mOnInAppBillingListener;

    /**
     * Returns true only when Play Services reports ConnectionResult.SUCCESS; any other result, or
     * any exception, which is logged, gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        boolean isOK = false;
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            if(googleApiAvailability == null)
                return false;
            int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
            isOK = result == ConnectionResult.SUCCESS;
        }
        catch (Exception ex){
            OKGLog.e(context,ex,"isGooglePlayServicesAvailable catch");
        }
        return isOK;
    }

    /**
     * Connects without being told the outcome; the client still gets mPurchasesUpdatedListener.
     */
    public void connect() {
        connect(null);
    }

    /**
     * A client that is already ready is reused and onConnectSuccess runs synchronously on the
     * calling thread; otherwise the success or error callback comes later from the billing
     * library.
     */
    public void connect(OnConnectListener onConnectListener) {
        try {
            if (mBillingClient != null && mBillingClient.isReady()) {
                if (onConnectListener != null)
                    onConnectListener.onConnectSuccess();
                return;
            }
            // Pending purchases are enabled and every purchase update from this client goes to
            // mPurchasesUpdatedListener, so building a new client also moves purchase reporting to
            // it.
            mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
            // Setup only counts as a success when the response code is OK; the listener is told
            // through the callbacks below.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Logs("onBillingSetupFinished onConnectError responseCode=" + responseCode);
                        return;
                    }
                    Logs("onBillingSetupFinished onConnectSuccess");
                    if (onConnectListener != null)
                        onConnectListener.onConnectSuccess();
                }

                // The service can drop after a successful setup, so one listener may receive
                // onConnectSuccess and later onConnectError.
                @Override
                public void onBillingServiceDisconnected() {
                    Logs("onBillingServiceDisconnected");
                    if (onConnectListener != null)
                        onConnectListener.onConnectError();
                }
            });
        } catch (Exception ex) {
            OKGLog.e(mContext, ex, "connect google play error");
            if (onConnectListener != null)
                onConnectListener.onConnectError();
        }
    }

    /** Callback after successful purchase
     */
    final void cbSuccess(String OrderSN, String ChannelOrderSN, String PurchaseJSON){
        // Clearing the guard first lets the listener start another buy from inside onSuccess.
        dismiss();
        if(mOnInAppBillingListener != null)
            mOnInAppBillingListener.onSuccess(OrderSN,ChannelOrderSN,PurchaseJSON);
    }

    /** Callback after purchase failed or cancelled
     */
    final void cbError(int code, String msg,Object... format){
        // dismiss runs even when no listener is set, so every error path that reaches here
        // releases the purchase guard.
        dismiss();
        if(mOnInAppBillingListener != null) {
            if(msg == null)
                msg = "";

            // The message is formatted only when arguments are given. For example, (10100, "%s
            // ResponseCode=%s", text, 6) yields "text ResponseCode=6", while a message with no
            // arguments is passed as written.
            if(format != null && format.length > 0)
                msg = String.format(msg,format);

            OKGLog.e(mContext,"mOnInAppBillingListener.onError code=%s,msg=%s",code,msg);
            mOnInAppBillingListener.onError(code,msg);
        }
    }

    /**
     * Connects first and then asks for INAPP details of the given ids; the result goes straight to
     * the caller's listener.
     */
    public void query(final List<String> ProductIds, final SkuDetailsResponseListener skuDetailsResponseListener) {
        connect(new OnConnectListener() {
            @Override
            public void onConnectSuccess() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(ProductIds).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
            }

            @Override
            public void onConnectError() {
                if (skuDetailsResponseListener != null) {
                    // A failed connection is reported as a made-up BillingResult with response
                    // code 100000 and debug message "connect error" and a null list, so callers
                    // must accept a null details list.
                    BillingResult result = BillingResult.newBuilder().setResponseCode(100000).setDebugMessage("connect error").build();
                    skuDetailsResponseListener.onSkuDetailsResponse(result, null);
                }
            }
        });
    }

    private OrderModel BillingOrder;

    /**
     * Static, so one purchase at a time is allowed across all instances in the process; it is
     * cleared only by dismiss or the error handlers below.
     */
    public static boolean mBilling = false;
    public void buy(final String ItemCode, OnInAppBillingListener onInAppBillingListener) {
        // A second buy while one is running is refused with code 1; the running purchase keeps its
        // own listener, and a null listener means the refusal is silent.
        if(mBilling){
            if(onInAppBillingListener != null) {
                OKGLog.e(mContext,Res.getString(mContext,"sdk_api_payapierror100"));
                onInAppBillingListener.onError(1,Res.getString(mContext,"sdk_api_payapierror100"));
            }
            return;
        }
        OKGLog.i(common.mContext,"InAppBillingUtil.buy 开始购买");
        // Set before any asynchronous step so that a second call arriving during connect or order
        // creation is refused.
        mBilling = true;
        mOnInAppBillingListener = onInAppBillingListener;
        OrderModel orderModel = new OrderModel(mContext);
        // Waiting orders are cleared before the new order fields are filled.
        orderModel.clearWaitOrder();
        UserModel userModel = new UserModel(mContext);
        // The user key comes from app data and the user id from the last login stored for that
        // key.
        orderModel.UserKey = AppDataModel.init().getString("UserKey");
        orderModel.UserId = userModel.getLastLogin(orderModel.UserKey).UserId;
        orderModel.ItemCode = ItemCode;

        connect(new OnConnectListener() {
            @Override
            public void onConnectSuccess() {
                OKGLog.i(common.mContext,"InAppBillingUtil.buy.onConnectSuccess 链接Google Play成功，开始异常订单检查");
                /*
                    异常订单处理
                * */
                checkAbnormalOrder(new OnAbnormalHandleListener() {
                    @Override
                    public void onAbnormalOrder(String OrderSN, String GameOrderSN, String ChannelOrderSN) {
                        OKGLog.i(common.mContext,"InAppBillingUtil.buy.checkAbnormalOrder.onAbnormalOrder 发现异常订单OrderSN=%s,GameOrderSN=%s,ChannelOrderSN=%s",OrderSN,GameOrderSN,ChannelOrderSN);
                        if(mOnInAppBillingListener != null)
                            mOnInAppBillingListener.onAbnormalOrder(OrderSN, GameOrderSN, ChannelOrderSN);
                    }

                    @Override
                    public void onEnd() {
                        OKGLog.i(common.mContext,"InAppBillingUtil.buy.checkAbnormalOrder.onEnd 异常订单检查结束，开始创建平台订单");
                        // Only the onEnd of the recovery check starts the platform order, so a
                        // recovery check that never ends also blocks the purchase.
                        orderModel.create(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int Errorcode, Object data) {
                                // The order number is stored before Google is asked anything,
                                // because mPurchasesUpdatedListener reads it back through
                                // getOrderSN rather than through this object.
                                InAppBillingUtil.this.setOrderSN(orderModel.OrderSN);
                                OKGLog.i(common.mContext,"InAppBillingUtil.buy.orderModel.create 平台订单创建成功OrderSN=%s ,向谷歌请求查询库存",orderModel.OrderSN);
                                List<String> skuList = new ArrayList<>();
                                skuList.add(ItemCode);
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                mBillingClient.querySkuDetailsAsync(params.build(),(billingResult,skuDetailsList) -> {
                                    int responseCode = billingResult.getResponseCode();
                                    OKGLog.i(common.mContext,"InAppBillingUtil.buy.mBillingClient.querySkuDetailsAsync 查询库存结束ResponseCode=%s",responseCode);
                                    // A failed details query is reported as 10000 with the
                                    // response code added to the resource text.
                                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                                        Logs("SkuDetailsResponseListener ResponseCode=" + responseCode);
                                        cbError(10000, String.format("%s, ResponseCode=%s", Res.getString(mContext, "sdk_onQueryFail"), responseCode));
                                        return;
                                    }
                                    // A null list and an empty list both give 1001; the suffix 1
                                    // or 2 in the message tells them apart, and a missing match
                                    // below uses 3.
                                    if (skuDetailsList == null) {
                                        Logs("SkuDetailsResponseListener skuDetailsList is null");
                                        cbError(1001, String.format("%s 1", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    }

                                    if (skuDetailsList.size() <= 0) {
                                        Logs("SkuDetailsResponseListener skuDetailsList size <= 0");
                                        cbError(1001, String.format("%s 2", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    }
                                    SkuDetails skuDetails = null;
                                    // The match ignores case, and the loop does not stop, so if
                                    // several entries match, the last one is used.
                                    for (SkuDetails checkSku : skuDetailsList) {
                                        if (!checkSku.getSku().equalsIgnoreCase(ItemCode))
                                            continue;
                                        skuDetails = checkSku;
                                    }
                                    if (skuDetails == null) {
                                        Logs("SkuDetailsResponseListener SKU is null");
                                        cbError(1001,String.format("%s 3", Res.getString(mContext, "sdk_onQueryError")));
                                        return;
                                    }
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    // OK only means the purchase screen opened; the outcome
                                    // arrives in mPurchasesUpdatedListener, and mBilling stays set
                                    // until then.
                                    int launchResponseCode = mBillingClient.launchBillingFlow((Activity) mContext, flowParams).getResponseCode();
                                    if (launchResponseCode == BillingClient.BillingResponseCode.OK) {
                                        Logs("mSkuDetailsResponseListener.mBillingClient.launchBillingFlow responseCode = OK 启动支付界面成功");
                                        return;
                                    }
                                    Logs("mSkuDetailsResponseListener.mBillingClient.launchBillingFlow responseCode = " + launchResponseCode + " 启动支付界面失败");
                                    // A launch failure is reported as 10002, and the guard is
                                    // released through cbError.
                                    cbError(10002, Res.getString(mContext, "sdk_GPPurchase3"));
                                });
                            }
                            @Override
                            public void onError(int code, String msg) {
                                // Order creation failed, so the flag is cleared and the server's
                                // code and message go to the caller unchanged.
                                mBilling = false;
                                OKGLog.i(common.mContext,"InAppBillingUtil.buy.orderModel.create 平台订单创建失败Msg=%s",msg);
                                cbError(code,msg);
                            }
                        });
                    }
                });
            }

            @Override
            public void onConnectError() {
                // Connection failure is reported as 99 with a fixed English message.
                mBilling = false;
                cbError(99, "In app purchase server disconnection");
            }
        });

    }

    /** 检查内购异常订单
    */
    public void checkAbnormalOrder(final OnAbnormalHandleListener listener){
        // The check is off unless the config value is non-zero; onEnd is still called so a buy
        // waiting on it carries on.
        if(AppConfigModel.init().getInt("CheckAbnormalOrderStatus",0) == 0){
            OKGLog.i(common.mContext,"checkAbnormalOrder 检查异常订单功能没有开启");
            if(listener != null)
                listener.onEnd();
            return;
        }

        // Needs a client from connect; without one the check is skipped and the listener is told
        // it ended.
        if(mBillingClient == null){
            OKGLog.i(common.mContext,"checkAbnormalOrder mBillingClient is null 无法链接google服务器");
            if(listener != null)
                listener.onEnd();
            return;
        }

        // The task listener runs one recovery step per onRun and calls continueRun, toEnd or
        // toError to tell the task how it went.
        new MonitorTask("检查Google内购异常订单",new MonitorTask.TaskListener() {
            @Override
            public void onRun(MonitorTask task) {
                // Asks Google for INAPP purchases the user still owns, that is, ones not yet
                // consumed.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,(billingResult,purchases) -> {
                    try{
                        if(purchases == null){
                            OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync Google内购异常订单 purchases is null");
                            task.toEnd();
                            return;
                        }
                        OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync Google内购异常订单数=%s",purchases.size());
                        if(purchases.size() == 0){
                            task.toEnd();
                            return;
                        }
                        Purchase purchase = null;
                        // Only the first PURCHASED entry is handled per step; pending or other
                        // states are skipped, and a list with none ends the task.
                        for (Purchase p :purchases){
                            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                purchase = p;
                                break;
                            }
                        }
                        if(purchase == null){
                            task.toEnd();
                            return;
                        }

                        Log.e(common.TAG,"=== SDK Log === ===================================== 回调的内购信息 =============================================");
                        OKGLog.i(mContext,"checkAbnormalOrder.queryPurchasesAsync purchase.OrderId=%s&Skus=%s&PurchaseState=%s",purchase.getOrderId(),purchase.getSkus(),purchase.getPurchaseState());
                        Log.e(common.TAG,"=== SDK Log === ================================= END 回调的内购信息 END =========================================");
                        // First looks for a local order whose ChannelOrderSN equals the Google
                        // order id.
                        OrderModel orderModel = (OrderModel) new OrderModel(mContext).where("ChannelOrderSN",purchase.getOrderId()).findModel();
                        //本地根据订单号查询失败，则根据 商品ID 查询最近一次的一条订单
                        if(orderModel.OrderSN == null || "".equalsIgnoreCase(orderModel.OrderSN)){
                            // Fallback: for each SKU of the purchase, take the newest local order
                            // with that ItemCode. An order with handleCount 10 or more is deleted
                            // and the next SKU is tried, so a count of 9 is still processed and 10
                            // is not.
                            for (String sku : purchase.getSkus()){
                                orderModel = (OrderModel) orderModel.where("ItemCode",sku).order("create_time DESC").findModel();
                                if(orderModel.OrderSN == null)
                                    continue;

                                if(orderModel.handleCount >= 10) {
                                    orderModel.del(orderModel.id);
                                    OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync 查询查询合适的本地订单数据超过10次，删除了本地订单，不再处理，OrderSN=%s",orderModel.OrderSN);
                                    continue;
                                }
                                break;
                            }
                        }
                        // An effectively final copy so the consume and finish callbacks can use
                        // it.
                        OrderModel finalOrderModel = orderModel;
                        String PurchaseToken = purchase.getPurchaseToken();
                        //订单号已找到OrderSN
                        if(finalOrderModel.OrderSN != null && !"".equalsIgnoreCase(finalOrderModel.OrderSN)){
                            // The purchase token, Google order id and original JSON are copied
                            // onto the order and saved as paid before consuming, so a crash during
                            // consumption still leaves a paid local record.
                            finalOrderModel.PurchaseToken = PurchaseToken;
                            finalOrderModel.ChannelOrderSN = purchase.getOrderId();
                            finalOrderModel.VerifyJSON = purchase.getOriginalJson();
                            finalOrderModel.inAppBillSuccess(finalOrderModel.OrderSN,finalOrderModel.ChannelOrderSN,finalOrderModel.VerifyJSON,finalOrderModel.PurchaseToken);
                            OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync OrderSN=%s 更新本地订单状态为支付成功,开始 mBillingClient.consumeAsync",finalOrderModel.OrderSN);
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                            mBillingClient.consumeAsync(consumeParams,(consumeResult,purchaseToken) -> {
                                int consumeResponseCode = consumeResult.getResponseCode();
                                OKGLog.i(common.mContext,"checkAbnormalOrder.mBillingClient.consumeAsync 消耗回调 ResponseCode=%s",consumeResponseCode);
                                // If consumption fails, the order's handleCount goes up by one and
                                // the task continues; after enough failures the fallback above
                                // deletes the order.
                                if (consumeResponseCode != BillingClient.BillingResponseCode.OK) {
                                    Logs(String.format("consumeAsync ResponseCode=%s  ResponseCode=%s", consumeResult.getResponseCode(), consumeResult.getDebugMessage()));
                                    finalOrderModel.addHandleCount(finalOrderModel.OrderSN);
                                    task.continueRun();
                                    return;
                                }
                                finalOrderModel.inAppBillConsume(finalOrderModel.OrderSN);
                                OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync OrderSN=%s 更新本地订单状态为消耗成功，开始结单",finalOrderModel.OrderSN);
                                // Once consumed, the order is finished with the platform server;
                                // only a successful finish reports the order to the listener.
                                finalOrderModel.finish(mContext, EnumDT.ENPayTypeId.Googleplay, finalOrderModel, new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int Errorcode, Object data) {
                                        OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync OrderSN=%s 服务器结单成功",finalOrderModel.OrderSN);
                                        if(listener != null)
                                            listener.onAbnormalOrder(finalOrderModel.OrderSN,finalOrderModel.GameOrderSN,finalOrderModel.ChannelOrderSN);
                                        task.continueRun();
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync OrderSN=%s 结单失败，加入每次请求重试计算Msg:%s",finalOrderModel.OrderSN,msg);
                                        task.continueRun();
                                    }
                                });
                            });
                            return;
                        }
                        //没有找到本地订单，则直接消耗
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(PurchaseToken).build();
                        mBillingClient.consumeAsync(consumeParams,(consumeResult,purchaseToken) -> {

                        });
                        OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync 本地查询不到匹配的订单数据,直接进行消耗");
                        task.continueRun();
                    }catch (Exception ex){
                        task.toError(ex.getMessage());
                    }
                });
            }

            @Override
            public void onError(MonitorTask task) {
                // Errors are retried until errorCount passes 50: a count of 50 continues and 51
                // ends the task.
                if(task.errorCount > 50L){
                    task.toEnd();
                    return;
                }
                task.continueRun();
            }

            // Passes on to the local check only when a listener exists; with a null listener the
            // chain stops here.
            @Override
            public void onEnd() {
                /*
                检查本地异常订单
                */
                OKGLog.i(common.mContext,"checkAbnormalOrder.queryPurchasesAsync Google内购异常订单 检查结束，开始检查本地异常订单");
                if(listener != null)
                    checkLocalAbnormalOrder(listener);
            }
        }).start();
    }

    /**
     * Finishes, with the platform server, local orders the model reports as abnormal, one per
     * step, and calls onEnd when none remain or the task gives up.
     */
    public void checkLocalAbnormalOrder(final OnAbnormalHandleListener onAbnormalHandleListener){
        if(AppConfigModel.init().getInt("CheckAbnormalOrderStatus",0) == 0){
            Log.i(common.TAG,"=== SDK Log ===  检查异常订单功能没有开启");
            if(onAbnormalHandleListener != null)
                onAbnormalHandleListener.onEnd();
            return;
        }

        new MonitorTask("检查本地异常订单",new MonitorTask.TaskListener() {
            @Override
            public void onRun(MonitorTask task) {
                OrderModel orderModel = new OrderModel(mContext);
                // A count of zero ends the task, which runs onEnd and so lets a waiting buy create
                // its order.
                long count = orderModel.getAbnormalCount();
                OKGLog.i(common.mContext,"checkLocalAbnormalOrder 本地异常订单数：%s",count);
                if(count == 0){
                    task.toEnd();
                    return;
                }
                OrderModel finalOrderModel = orderModel.getAbnormal();
                // A count above zero with no order returned still ends the task, so the loop
                // cannot spin on a record it cannot load.
                if(finalOrderModel.OrderSN == null || "".equals(finalOrderModel.OrderSN)){
                    OKGLog.i(common.mContext,"checkLocalAbnormalOrder 获取不到本地异常订单数据，准备结束任务");
                    task.toEnd();
                    return;
                }

                // Orders that have failed 10 or more times are deleted instead of finished, and
                // the next one is tried.
                if(finalOrderModel.handleCount >= 10){
                    finalOrderModel.del(finalOrderModel.id);
                    OKGLog.i(common.mContext,"checkLocalAbnormalOrder OrderSN=%s处理超过10次，删除本地订单不再处理",finalOrderModel.OrderSN);
                    task.continueRun();
                    return;
                }
                OKGLog.i(common.mContext,"checkLocalAbnormalOrder OrderSN=%s 准备平台结单",finalOrderModel.OrderSN);
                finalOrderModel.finish(mContext, EnumDT.ENPayTypeId.Googleplay, finalOrderModel, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int Errorcode, Object data) {
                        OKGLog.i(common.mContext,"checkLocalAbnormalOrder OrderSN=%s 平台结单成功",finalOrderModel.OrderSN);
                        if(onAbnormalHandleListener != null)
                            onAbnormalHandleListener.onAbnormalOrder(finalOrderModel.OrderSN,finalOrderModel.GameOrderSN,finalOrderModel.ChannelOrderSN);
                        task.continueRun();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        OKGLog.i(common.mContext,"checkLocalAbnormalOrder OrderSN=%s 平台结单发生错误：%s",finalOrderModel.OrderSN,msg);
                        // A failed finish adds to the order's handleCount and raises a task error,
                        // so each failure counts toward both the 10-per-order limit and the task's
                        // 50-error limit.
                        finalOrderModel.addHandleCount(finalOrderModel.OrderSN);
                        task.toError(msg);
                    }
                });
            }

            @Override
            public void onError(MonitorTask task) {
                // Same limit as the purchase check: up to 50 errors continue and the 51st ends the
                // task.
                if(task.errorCount > 50L){
                    task.toEnd();
                    return;
                }
                task.continueRun();
            }

            @Override
            public void onEnd() {
                // This onEnd is the one buy waits for before it creates the platform order.
                if(onAbnormalHandleListener != null)
                    onAbnormalHandleListener.onEnd();
            }
        }).start();

    }


    /**
     * Reports each recovered order and then the end of the whole check; onEnd runs once at the
     * end, whether or not any orders were found.
     */
    public interface OnAbnormalHandleListener{
         void onAbnormalOrder(String OrderSN,String GameOrderSN,String ChannelOrderSN);
         void onEnd();
    }

    /**
     * Outcome of connect; a dropped connection can raise onConnectError after onConnectSuccess.
     */
    public interface OnConnectListener {
        void onConnectSuccess();
        void onConnectError();
    }

    /**
     * Receives every purchase update from the client built in connect, including updates not
     * started by buy, and turns them into calls to cbSuccess or cbError.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        Logs("PurchasesUpdatedListener 收到Google Play支付回调 ResponseCode=" + responseCode);
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
            {
                // An OK response with a null list is reported as 10101.
                if (purchases == null) {
                    Logs("PurchasesUpdatedListener purchases is null");
                    cbError(10101, Res.getString(mContext, "InAppBillingError_PurchaseNull"));
                    return;
                }
                // The purchase is processed inside a task so consume and finish failures can be
                // retried through onError.
                new MonitorTask("Google Play支付回调",new MonitorTask.TaskListener() {
                    @Override
                    public void onRun(MonitorTask task) {
                        try{
                            Logs("PurchasesUpdatedListener purchases.size=%s",purchases.size());
                            // An empty list is reported as code 1 and ends the task.
                            if(purchases.size() == 0){
                                cbError(1,"Purchase order null！");
                                task.toEnd();
                                return;
                            }
                            Purchase purchase = null;
                            // Every entry is logged, but only the first PURCHASED one is handled;
                            // a list with only pending purchases reports code 1.
                            for (Purchase p :purchases){
                                OKGLog.i(mContext,"mPurchasesUpdatedListener purchase.OrderId=%s&Skus=%s&PurchaseState=%s",p.getOrderId(),p.getSkus(),p.getPurchaseState());
                                if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    purchase = p;
                                    break;
                                }
                            }
                            if(purchase == null){
                                OKGLog.i(mContext,"mPurchasesUpdatedListener 找不到支付成功的订单");
                                cbError(1,"Purchase not completed！");
                                task.toEnd();
                                return;
                            }
                            // The order number comes from app data, where setOrderSN stored it,
                            // and it is an empty string if nothing was stored.
                            String OrderSN = getOrderSN();
                            OKGLog.i(mContext,"mPurchasesUpdatedListener mOrderSN=%s" ,OrderSN);
                            Log.i(common.TAG,"=== SDK Log === ===================================== 回调的内购信息 =============================================");
                            OKGLog.i(mContext,"mPurchasesUpdatedListener purchase.OrderId=%s&Skus=%s&PurchaseState=%s",purchase.getOrderId(),purchase.getSkus(),purchase.getPurchaseState());
                            Log.i(common.TAG,"=== SDK Log === ================================= END 回调的内购信息 END =========================================");
                            OrderModel orderModel = (OrderModel) new OrderModel(mContext).where("OrderSN", OrderSN).findModel();
                            // If the database has no such order, its fields are rebuilt from the
                            // JSON stored in app data under the order number; a missing key or bad
                            // JSON throws and goes to the catch below.
                            if(orderModel.OrderSN == null){
                                OKGLog.i(mContext,"mPurchasesUpdatedListener 从sqlite中读取数据失败，正在从AppData读取，orderModel.OrderSN=%s",orderModel.OrderSN);
                                String orderJson = AppDataModel.init().getString(OrderSN);
                                OKGLog.i(mContext,"mPurchasesUpdatedListener 正在从AppData读取订单信息 OrderSN=%s，orderJson=%s",OrderSN,orderJson);
                                JSONObject json = new JSONObject(orderJson);
                                orderModel.ItemCode = json.getString("ItemCode");
                                orderModel.OrderSN = json.getString("OrderSN");
                                orderModel.GameOrderSN = json.getString("GameOrderSN");
                                orderModel.ServerId = json.getString("ServerId");
                                orderModel.RoleId = json.getString("RoleId");
                                orderModel.RoleName = json.getString("RoleName");
                                orderModel.RoleLevel = json.getString("RoleLevel");
                                orderModel.Extra = json.getString("Extra");
                            }
                            // The purchase details are saved and the order is marked paid before
                            // consuming, as in the recovery check.
                            orderModel.PurchaseToken = purchase.getPurchaseToken();
                            orderModel.ChannelOrderSN = purchase.getOrderId();
                            orderModel.VerifyJSON = purchase.getOriginalJson();
                            orderModel.inAppBillSuccess(orderModel.OrderSN,orderModel.ChannelOrderSN,orderModel.VerifyJSON,orderModel.PurchaseToken);
                            Logs("PurchasesUpdatedListener OrderSN=%s 本地订单状态更新 支付成功 开始进行消耗",orderModel.OrderSN);
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(orderModel.PurchaseToken).build();
                            mBillingClient.consumeAsync(consumeParams,(consumeResult,purchaseToken) -> {
                                int consumeResponseCode = consumeResult.getResponseCode();
                                Logs("PurchasesUpdatedListener mBillingClient.consumeAsync 消耗回调ResponseCode=%s",consumeResponseCode);
                                // A failed consume is reported to the caller and raises a task
                                // error; the purchase stays owned, so a later checkAbnormalOrder
                                // can pick it up.
                                if (consumeResponseCode != BillingClient.BillingResponseCode.OK) {
                                    Logs(String.format("consumeAsync ResponseCode=%s  Message=%s" , consumeResult.getResponseCode() , consumeResult.getDebugMessage()));
                                    String msg = Res.getString(mContext,"sdk_GPPurchase5") + String.format(" ResponseCode=%s  Message=%s", consumeResult.getResponseCode(),consumeResult.getDebugMessage());
                                    cbError(1, msg);
                                    task.toError(msg);
                                    return;
                                }
                                // After a successful consume the order is marked consumed and then
                                // finished with the platform server; cbSuccess fires only after
                                // both succeed.
                                orderModel.inAppBillConsume(orderModel.OrderSN);
                                Logs("PurchasesUpdatedListener OrderSN=%s 本地订单状态更新 消耗成功 开始进行结单",orderModel.OrderSN);
                                orderModel.finish(mContext,EnumDT.ENPayTypeId.Googleplay,orderModel,new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int Errorcode, Object data) {
                                        OKGLog.i(common.mContext,"mPurchasesUpdatedListener OrderSN=%s 平台结单成功",orderModel.OrderSN);
                                        cbSuccess(orderModel.OrderSN,orderModel.ChannelOrderSN,orderModel.VerifyJSON);
                                        task.toEnd();
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        // A failed finish after a successful consume is reported
                                        // with the Google order id in the message, so the payment
                                        // can be traced.
                                        msg = String.format("Consumption is successful, but processing order failed, Msg: %s, Please return to restart the game and delivery. ChannelOrderNo:%s",msg,orderModel.ChannelOrderSN);
                                        cbError(1,msg);
                                        OKGLog.i(common.mContext,"mPurchasesUpdatedListener OrderSN=%s 平台结单发生错误：%s",orderModel.OrderSN,msg);
                                        task.toError(msg);
                                    }
                                });
                            });
                        }catch (Exception ex){
                            OKGLog.e(mContext,ex,"InAppBillingUtil.onSkuDetailsResponse error");
                            task.toError(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(MonitorTask task) {
                        // A lower limit than the recovery checks: up to 20 errors continue and the
                        // 21st ends the task.
                        if(task.errorCount > 20L){
                            task.toEnd();
                            return;
                        }
                        task.continueRun();
                    }

                    @Override
                    public void onEnd() {

                    }
                }).start();

                break;
            }
            // A cancelled purchase is reported as code 1, and the guard is cleared through
            // cbError.
            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                cbError(1, "User Canceled");
                break;
            }
            default:
            {
                // Any other response code becomes 10100, with the code added to the resource text
                // by cbError's formatting.
                cbError(10100, "%s ResponseCode=%s", Res.getString(mContext,"sdk_GPPurchaseError"), responseCode);
                break;
            }
        }
    };

    /**
     * onError carries both this class's own codes, such as 1, 99, 1001 and 10000 to 10101, and
     * codes passed through from the platform server.
     */
    public interface OnInAppBillingListener {
        void onSuccess(String OrderSN, String ChannelOrderSN, String PurchaseJSON);
        void onError(int Errorcode,String Msg);
        void onAbnormalOrder(String OrderSN,String GameOrderSN,String ChannelOrderSN);
    }

    /** 记录订单号 */
    private String mOrderSN;
    /**
     * Stored both in the field and in app data; a null argument is stored as the text "null".
     */
    private void setOrderSN(String OrderSN){
        mOrderSN = String.valueOf(OrderSN);
        AppDataModel.init().set("InAppBillingOrderSN",String.valueOf(OrderSN));
    }

    /** 获取调用刚刚创建的订单号*/
    final String getOrderSN() {

        // Always reads the stored value again, overwriting the field, and turns a missing value
        // into an empty string.
        mOrderSN = AppDataModel.init().getString("InAppBillingOrderSN");
        if(mOrderSN == null)
            mOrderSN = "";

        return  mOrderSN;
    }

    /**
     * Static and shared by all instances; clearing it lets the next buy start.
     */
    public static void dismiss(){

        mBilling = false;
    }

    /**
     * Passes the message and its format arguments to the info logger using this instance's
     * Context.
     */
    public void Logs(String msg,Object... format){
        OKGLog.i(mContext,msg,format);
    }
}
