/*
 * Runs InAppBillingUtilV3 against the PlayStore double and the platform. It covers four cases: a
 * paid buy with its logged purchase event, a purchase replayed after it was already finished, an
 * owned purchase reissued against an existing order, and a cancelled buy. Orders are created
 * directly through PlatformAPI where a test needs one before the buy. To replay a store report
 * without any buy, private listener fields are reached by reflection.
 */
package com.meltafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.meltafen.GMInterface;
import com.meltafen.SdkTestBase;
import com.meltafen.model.EnumDT;
import com.xm.xmlog.XMLogManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class InAppBillingUtilV3Test extends SdkTestBase {
    private final BillingRecorder recorder = new BillingRecorder();

    @Before
    public void products() throws Exception {
        write("Products.txt", "gem 0.99 USD\n");
        PlayStore.addProduct("gem");
    }

    private String createPlatformOrder() throws Exception {
        List<String> created = new CopyOnWriteArrayList<>();
        // The order is created directly through PlatformAPI, not by a buy. A failure comes back as
        // "error " plus its message instead of an OrderSN.
        PlatformAPI.init().GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            public void onSuccess(int code, Object data) {
                created.add(String.valueOf(data));
            }

            public void onError(int code, String msg) {
                created.add("error " + msg);
            }
        });
        await(() -> !created.isEmpty());
        return created.get(0);
    }

    @Test
    public void aPaidBuyIsFinishedConsumedLoggedAndReported() throws Exception {
        PlayStore.payNextFlow();
        new InAppBillingUtilV3(activity).buy("gem", recorder);
        await(() -> !recorder.calls.isEmpty());
        settle(500);
        assertEquals(1, recorder.calls.size());
        // onSuccess gets an empty second argument, so "success X  Y" splits on single spaces into
        // success, X, an empty string and Y.
        String[] success = recorder.last().split(" ");
        assertEquals("success", success[0]);
        assertTrue(success[1].startsWith("GM"));
        assertEquals("", success[2]);
        assertTrue(success[3].startsWith("GPA."));
        assertTrue("consumed", PlayStore.owned().isEmpty());
        assertFalse(InAppBillingUtilV3.mBilling);
        // The purchase event logged for this order is found by its OrderSN. It carries the gem
        // price and currency from Products.txt.
        Map<String, String> event = XMLogManager.getInstance().getEvents().stream()
                .filter(e -> success[1].equals(e.get("OrderSN"))).findFirst().get();
        assertEquals("Purchase", event.get("event"));
        assertEquals("0.99", event.get("Price"));
        assertEquals("USD", event.get("Currency"));
        assertEquals("gem", event.get("ItemCode"));
    }

    @Test
    public void aPurchaseFinishedBeforeIsConsumedAndReportedAs10011() throws Exception {
        Purchase purchase = PlayStore.addOwned("gem");
        createPlatformOrder();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // The purchase is first finished directly on the platform, which answers code 0. This
        // creates the state that a second delivery must detect.
        PlatformAPI.init().PurchaseV3Finish(purchase.getOriginalJson(), "", false, (code, result) -> codes.add(code));
        await(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(0), codes.get(0));

        InAppBillingUtilV3 util = new InAppBillingUtilV3(activity);
        util.connect();
        settle(100);
        // The recorder goes into the static listener field, and the private
        // PurchasesUpdatedListener is called by reflection. This replays the store's report of the
        // already finished purchase without running a buy.
        setStatic(InAppBillingUtilV3.class, "mOnInAppBillingListener", recorder);
        Field field = InAppBillingUtilV3.class.getDeclaredField("mPurchasesUpdatedListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(util)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        await(() -> !recorder.calls.isEmpty());
        // A purchase that was already finished is reported as error 10011 but is still consumed,
        // so the store no longer owns it.
        assertTrue(recorder.last(), recorder.last().startsWith("error 10011 "));
        assertTrue("consumed", PlayStore.owned().isEmpty());
    }

    @Test
    public void buyFinishesAnOwnedPurchaseAsAReissueBeforeANewOrder() throws Exception {
        // An order is created and a gem purchase is left owned. buy finishes that purchase against
        // the existing order and reports it as abnormal, with an empty game order number between
        // two spaces. No second line, such as a cancelled flow, arrives.
        String orderSN = createPlatformOrder();
        Purchase purchase = PlayStore.addOwned("gem");
        new InAppBillingUtilV3(activity).buy("gem", recorder);
        await(() -> !recorder.calls.isEmpty());
        settle(500);
        assertEquals(Arrays.asList("abnormal " + orderSN + "  " + purchase.getOrderId()), recorder.calls);
        assertTrue("consumed", PlayStore.owned().isEmpty());
        assertFalse(InAppBillingUtilV3.mBilling);
    }

    @Test
    public void aCancelledBuyGivesCodeOneAndASecondBuyWhileOneRunsIsRefused() throws Exception {
        BillingRecorder second = new BillingRecorder();
        // As in the older flow, a second buy made before the first one answers is refused at once
        // with code 1.
        new InAppBillingUtilV3(activity).buy("gem", recorder);
        new InAppBillingUtilV3(activity).buy("gem", second);
        assertEquals(Arrays.asList("error 1 A purchase is already in progress, please wait."), second.calls);
        await(() -> !recorder.calls.isEmpty());
        assertEquals(Arrays.asList("error 1 User Canceled"), recorder.calls);
    }
}
