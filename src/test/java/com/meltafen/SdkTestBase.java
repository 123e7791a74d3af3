/*
 * Sets up each Robolectric test with a fresh Activity as common.mContext and clears static SDK
 * state that would otherwise carry over between tests. It also starts a PlatformServer on a free
 * port over a temporary data directory and stores its address as the PlatformURL meta-data.
 * Helpers let tests add meta-data, write files for the server, and drive the main looper until a
 * condition holds.
 */
package com.meltafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.meltafen.model.AppEventModel;
import com.meltafen.utils.InAppBillingUtil;
import com.meltafen.utils.InAppBillingUtilV3;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

/** Runs each test as a game would: an Activity in common.mContext, settings in meta-data, the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;
    protected Path data;
    protected String serverURL;
    private PlatformServer server;

    @Before
    public void setUpGame() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        common.mContext = activity;
        // Static fields of AppEventModel and InAppBillingUtilV3 outlive a test, so they are reset
        // by reflection.
        setStatic(AppEventModel.class, "_this", null);
        setStatic(AppEventModel.class, "mMonitorTask", null);
        setStatic(InAppBillingUtilV3.class, "mBillingClient", null);
        InAppBillingUtil.mBilling = false;
        InAppBillingUtilV3.mBilling = false;
        // Billing and Play services return to a known state, with Play services reported missing
        // unless a test changes that.
        PlayStore.reset();
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        data = Files.createTempDirectory("platform");
        // Port 0 lets the server choose a free port, which start returns.
        server = new PlatformServer(0, data);
        serverURL = "http://127.0.0.1:" + server.start();
        meta("PlatformURL", serverURL);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void meta(String key, String value) {
        android.content.pm.ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // The app may not have a meta-data Bundle yet, so one is created first.
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString(key, value);
    }

    protected void write(String path, String text) throws Exception {
        Path file = data.resolve(path);
        // Creates the parent directories, so a path such as a/b.json can be written in one call.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with timed out once 20000 ms of wall-clock time have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /** Runs the main looper for a while, for checks that nothing more happens. */
    protected void settle(long millis) throws InterruptedException {
        // Steps of 100 ms, so 1000 gives ten steps.
        for (long i = 0; i < millis; i += 100) {
            step();
        }
    }

    /** Moves the main looper's clock on 100 ms, and gives background requests a moment. */
    private void step() throws InterruptedException {
        // idleFor runs the main-looper tasks that fall due within the next 100 ms of looper time,
        // such as MonitorTask runs and Tip dismissals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The short real sleep lets Http_GET's background threads make progress between steps.
        Thread.sleep(2);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed to reach private static fields.
        field.setAccessible(true);
        field.set(null, value);
    }
}
