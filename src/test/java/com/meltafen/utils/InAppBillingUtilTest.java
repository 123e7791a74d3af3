/*
 * Runs InAppBillingUtil against the PlayStore double and the test server. Products.txt holds the
 * catalog the server prices from, and the PlayStore holds what the store sells, owns and pays for.
 * A buy is checked through the recorder's lines, the consumed store purchases and the stored
 * OrderModel rows. Recovery runs checkAbnormalOrder and checkLocalAbnormalOrder on a connected
 * util, and only does real work when CheckAbnormalOrderStatus is set. Slow steps are awaited and
 * the main looper is settled so posted store callbacks run.
 */
package com.meltafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.meltafen.GMInterface;
import com.meltafen.SdkTestBase;
import com.meltafen.model.EnumDT;
import com.meltafen.model.OrderModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class InAppBillingUtilTest extends SdkTestBase {
    private final BillingRecorder recorder = new BillingRecorder();

    @Before
    public void products() throws Exception {
        // The catalog lists gem and coin with price and currency, but only gem is added to the
        // store, so coin exists only for the server.
        write("Products.txt", "gem 0.99 USD\ncoin 1.99 USD\n");
        PlayStore.addProduct("gem");
    }

    /** A local order created on the platform, as buy() creates it. */
    private OrderModel createOrder(String itemCode) throws Exception {
        OrderModel order = new OrderModel(activity);
        order.ItemCode = itemCode;
        List<String> created = new CopyOnWriteArrayList<>();
        // create is asynchronous. The order is returned only after its callback has answered with
        // the OrderSN already held by the model.
        order.create(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            public void onSuccess(int code, Object data) {
                created.add(String.valueOf(data));
            }

            public void onError(int code, String msg) {
                created.add("error");
            }
        });
        await(() -> !created.isEmpty());
        assertEquals(order.OrderSN, created.get(0));
        return order;
    }

    private InAppBillingUtil connected() throws Exception {
        InAppBillingUtil util = new InAppBillingUtil(activity);
        // connect only starts the connection. The store answers through the main looper, so
        // settling lets the client become ready before it is used.
        util.connect();
        settle(100);
        return util;
    }

    @Test
    public void playServicesAreAvailableOnlyWhenTheyReportSuccess() {
        // No status has been set yet, so both checks must report unavailable. setStatus(SUCCESS)
        // is the only change before they report available.
        assertFalse(InAppBillingUtil.isGooglePlayServicesAvailable(activity));
        assertFalse(InAppBillingUtilV3.isGooglePlayServicesAvailable(activity));
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        assertTrue(InAppBillingUtil.isGooglePlayServicesAvailable(activity));
        assertTrue(InAppBillingUtilV3.isGooglePlayServicesAvailable(activity));
    }

    @Test
    public void queryGivesProductDetailsOrCode100000WhenItCannotConnect() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        // Only gem is in the store, so asking for gem and unknown yields one detail, recorded as
        // "0 1 gem".
        new InAppBillingUtil(activity).query(Arrays.asList("gem", "unknown"), (result, details) ->
                answers.add(result.getResponseCode() + " " + details.size() + " " + details.get(0).getSku()));
        new InAppBillingUtilV3(activity).query(Arrays.asList("gem"), (result, details) ->
                answers.add(result.getResponseCode() + " " + details.size() + " " + details.get(0).getSku()));
        await(() -> answers.size() == 2);
        assertEquals(Arrays.asList("0 1 gem", "0 1 gem"), answers);

        // With the store unreachable, the static V3 client is cleared by reflection so that V3
        // must reconnect instead of reusing the ready client from above. Both classes then answer
        // 100000 with null details instead of a store code.
        PlayStore.setReachable(false);
        setStatic(InAppBillingUtilV3.class, "mBillingClient", null);
        new InAppBillingUtil(activity).query(Arrays.asList("gem"), (result, details) -> answers.add(result.getResponseCode() + " " + details));
        new InAppBillingUtilV3(activity).query(Arrays.asList("gem"), (result, details) -> answers.add(result.getResponseCode() + " " + details));
        await(() -> answers.size() == 4);
        assertEquals(Arrays.asList("100000 null", "100000 null"), answers.subList(2, 4));
    }

    @Test
    public void aPaidBuyIsRecordedConsumedFinishedAndReportedOnce() throws Exception {
        PlayStore.payNextFlow();
        new InAppBillingUtil(activity).buy("gem", recorder);
        await(() -> !recorder.calls.isEmpty());
        // The extra 3 seconds give any retry or duplicate report time to appear, so a single line
        // proves the buy is reported once.
        settle(3000);
        assertEquals(1, recorder.calls.size());
        // A limit of 4 keeps the purchase JSON, the last field, whole even if it holds spaces. The
        // fields are: success, OrderSN, channel order id, JSON.
        String[] success = recorder.last().split(" ", 4);
        assertEquals("success", success[0]);
        assertTrue(success[1].startsWith("GM"));
        assertTrue(success[2].startsWith("GPA."));
        assertTrue(success[3].contains("\"productId\":\"gem\""));
        assertTrue("consumed", PlayStore.owned().isEmpty());
        // The stored order is looked up by the reported OrderSN. This proves the channel order id
        // was written to it and that it no longer counts as abnormal.
        OrderModel order = (OrderModel) new OrderModel(activity).where("OrderSN", success[1]).findModel();
        assertEquals(success[2], order.ChannelOrderSN);
        assertEquals("finished", 0, order.getAbnormalCount());
    }

    @Test
    public void aPurchaseWhoseFinishKeepsFailingStopsRetryingPastTwentyErrors() throws Exception {
        // An empty catalog makes the server reject every finish with "Unknown product gem", so
        // every finish attempt fails.
        write("Products.txt", "");
        PlayStore.payNextFlow();
        new InAppBillingUtil(activity).buy("gem", recorder);
        // The test waits for 21 lines and then 5 more seconds. The count must stay at 21 instead
        // of growing, which shows the retries have stopped.
        await(() -> recorder.calls.size() >= 21);
        settle(5000);
        assertEquals(21, recorder.calls.size());
        assertTrue(recorder.calls.get(0), recorder.calls.get(0).contains("Unknown product gem"));
        // The paid order still counts as abnormal, so a later recovery can finish it.
        assertEquals("the paid order stays for recovery", 1, new OrderModel(activity).getAbnormalCount());
    }

    @Test
    public void aCancelledBuyGivesCodeOneAndASecondBuyWhileOneRunsIsRefused() throws Exception {
        BillingRecorder second = new BillingRecorder();
        // No payNextFlow is called here, so the store cancels the flow. The second buy comes
        // before the first can answer and is refused at once; its lines are checked without any
        // waiting.
        new InAppBillingUtil(activity).buy("gem", recorder);
        new InAppBillingUtil(activity).buy("gem", second);
        assertEquals(Arrays.asList("error 1 A purchase is already in progress, please wait."), second.calls);
        await(() -> !recorder.calls.isEmpty());
        assertEquals(Arrays.asList("error 1 User Canceled"), recorder.calls);
        // mBilling must be false again once the cancellation has been reported.
        assertFalse(InAppBillingUtil.mBilling);
    }

    @Test
    public void aPurchaseMissingFromTheTableIsRebuiltFromItsAppDataCopy() throws Exception {
        PlayStore.payNextFlow();
        new InAppBillingUtil(activity).buy("gem", recorder);
        // The main looper is stepped one task at a time until the buy has stored its order row. It
        // sleeps briefly while idle and stops after 100000 steps. The row is then deleted before
        // the purchase can be finished.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        OrderModel order = new OrderModel(activity);
        for (int step = 0; order.OrderSN == null && step < 100000; step++) {
            if (looper.isIdle()) Thread.sleep(2);
            else looper.runOneTask();
            order = (OrderModel) new OrderModel(activity).findModel();
        }
        order.del(order.id);
        await(() -> !recorder.calls.isEmpty());
        // "success " is 8 characters, so the compared prefix is that word plus the original
        // OrderSN. This proves the rebuilt order kept its number.
        assertEquals("success " + order.OrderSN, recorder.last().substring(0, 8 + order.OrderSN.length()));
        assertEquals(0, new OrderModel(activity).getAbnormalCount());
    }

    @Test
    public void recoveryFinishesAnOwnedPurchaseAndALocalPaidOrder() throws Exception {
        // Setting CheckAbnormalOrderStatus to 1 turns recovery on. Without it, the last test shows
        // that both checks only report end.
        meta("CheckAbnormalOrderStatus", "1");
        // Two leftovers are set up: a gem order whose purchase is still owned in the store, and a
        // coin order recorded locally as paid with channel id GPA.local but never finished.
        OrderModel owned = createOrder("gem");
        Purchase purchase = PlayStore.addOwned("gem");
        OrderModel paid = createOrder("coin");
        paid.inAppBillSuccess(paid.OrderSN, "GPA.local", "{\"orderId\":\"GPA.local\",\"productId\":\"coin\"}", "token");

        connected().checkAbnormalOrder(recorder);
        await(() -> recorder.calls.contains("end"));
        // Each recovered order is reported as abnormal with a null game order number and its
        // channel order id: the store purchase first, then the local one, then end.
        assertEquals(Arrays.asList("abnormal " + owned.OrderSN + " null " + purchase.getOrderId(),
                "abnormal " + paid.OrderSN + " null GPA.local", "end"), recorder.calls);
        assertTrue(PlayStore.owned().isEmpty());
        assertEquals(0, new OrderModel(activity).getAbnormalCount());
    }

    @Test
    public void aLocalOrderFailingTenTimesIsDeletedAndStatusZeroOnlyEnds() throws Exception {
        // The local paid order names a product, unsold, that neither the store nor the catalog
        // has, so finishing it fails. An owned gem purchase also waits in the store.
        OrderModel paid = createOrder("gem");
        paid.inAppBillSuccess(paid.OrderSN, "GPA.bad", "{\"orderId\":\"GPA.bad\",\"productId\":\"unsold\"}", "token");
        PlayStore.addOwned("gem");
        InAppBillingUtil util = connected();
        // With the status metadata unset, both checks report end straight away; these lines are
        // compared without awaiting anything.
        util.checkAbnormalOrder(recorder);
        util.checkLocalAbnormalOrder(recorder);
        assertEquals(Arrays.asList("end", "end"), recorder.calls);

        meta("CheckAbnormalOrderStatus", "1");
        recorder.calls.clear();
        // With the status set, the local check ends having deleted the unsold order. It reports
        // only end, with no abnormal line.
        util.checkLocalAbnormalOrder(recorder);
        await(() -> recorder.calls.contains("end"));
        assertEquals(Arrays.asList("end"), recorder.calls);
        assertTrue(new OrderModel(activity).where("OrderSN", paid.OrderSN).find().isEmpty());
    }
}
