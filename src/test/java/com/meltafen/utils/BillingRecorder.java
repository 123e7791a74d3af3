/*
 * Implements both billing listener interfaces and the abnormal-order listener. Each callback
 * becomes one space-separated line in calls, so tests can compare whole sequences. The list is
 * copy-on-write so the test thread can read it while callbacks are adding to it.
 */
package com.meltafen.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what both billing flows report, a line each. */
class BillingRecorder implements InAppBillingUtil.OnInAppBillingListener, InAppBillingUtilV3.OnInAppBillingListener,
        InAppBillingUtil.OnAbnormalHandleListener {
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void onSuccess(String OrderSN, String second, String third) {
        calls.add("success " + OrderSN + " " + second + " " + third);
    }

    @Override
    public void onError(int code, String msg) {
        calls.add("error " + code + " " + msg);
    }

    @Override
    public void onAbnormalOrder(String OrderSN, String GameOrderSN, String ChannelOrderSN) {
        calls.add("abnormal " + OrderSN + " " + GameOrderSN + " " + ChannelOrderSN);
    }

    @Override
    public void onEnd() {
        calls.add("end");
    }

    /**
     * Gives an empty string instead of throwing when nothing has been reported yet.
     */
    String last() {
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }
}
