/*
 * Drives the SDK's dialogs on a Robolectric activity and checks them through the shadow dialog,
 * alert and toast registries. GMDialog covers toasts, alerts, confirms, a self-closing tip and a
 * loading dialog. Loading and UIProcess are shown directly to check message hiding, delayed
 * buttons and self-closing timers. Clicks are collected in one list so their order can be
 * compared. Every test starts with the static Loading and UIProcess instances cleared.
 */
package com.meltafen.model.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltafen.Res;
import com.meltafen.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogTest extends SdkTestBase {
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void resetDialogs() throws Exception {
        // Loading and UIProcess keep one instance in a static _this field. Clearing it by
        // reflection before each test stops a dialog bound to an earlier test's activity from
        // being reused.
        setStatic(Loading.class, "_this", null);
        setStatic(UIProcess.class, "_this", null);
    }

    private TextView text(Dialog dialog, String id) {
        // Views are found by resource name through Res.Id. The cast to TextView also serves the
        // buttons, because Button extends TextView.
        return (TextView) dialog.findViewById(Res.Id(activity, id));
    }

    private DialogInterface.OnClickListener click(String name) {
        // Each listener only appends its name, so the final clicks list shows which buttons fired
        // and in what order.
        return (dialog, which) -> clicks.add(name);
    }

    @Test
    public void gmDialogShowsToastAlertsConfirmTipAndLoading() throws Exception {
        GMDialog dialog = GMDialog.init(activity);
        dialog.task("saved");
        settle(100);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        dialog.alert("Title", "Message", click("ok"));
        settle(100);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The alert is 95 percent of the display width, truncated to an int: a 320-pixel display
        // gives (int) 304.0 = 304.
        int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals((int) (displayWidth * 0.95), alert.getWindow().getAttributes().width);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertFalse(alert.isShowing());

        dialog.alert("Only a message");
        settle(100);
        // The one-argument alert must open a new dialog instead of showing the previous one again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dialog.alert("Title", "Message");
        settle(100);

        // comfirm takes a title and a message, then a label and listener for the positive button
        // and the same for the negative button.
        dialog.comfirm("Buy?", "Sure?", "Yes", click("yes"), "No", click("no"));
        settle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // This positive click and the negative click on the second confirm add "yes" and then "no"
        // after the earlier "ok".
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.comfirm("Buy?", "Sure?", "Yes", click("yes"), "No", click("no"));
        settle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertEquals(List.of("ok", "yes", "no"), clicks);

        dialog.tip("Hello");
        settle(100);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof Tip && tip.isShowing());
        assertEquals("Hello", text(tip, "txtTipMessage").getText().toString());
        // The tip is checked 2.2 seconds after tip() was called, with no call made to close it.
        settle(2100);
        assertFalse("the tip closes itself", tip.isShowing());

        dialog.loading("Wait");
        settle(100);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Loading && loading.isShowing());
        dialog.loadingClose();
        settle(100);
        assertFalse(loading.isShowing());
    }

    @Test
    public void loadingShowsItsMessageAndClosesAfterItsTime() throws Exception {
        // The third argument is how many milliseconds the dialog stays open. At 100 + 1000 ms it
        // must already be gone.
        Loading.show(activity, "Loading data", 1000);
        settle(100);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, text(loading, "txtmessage").getVisibility());
        assertEquals("Loading data", text(loading, "txtmessage").getText().toString());
        settle(1000);
        assertFalse(loading.isShowing());

        // Without a message, the message view is hidden (GONE) instead of shown empty, and the
        // dialog stays open until close().
        Loading.show(activity);
        settle(100);
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("an empty message is hidden", View.GONE, text(loading, "txtmessage").getVisibility());
        Loading.close();
        settle(100);
        assertFalse(loading.isShowing());
    }

    @Test
    public void uiProcessReusesOneDialogShowsItsButtonAfterItsDelayAndClosesAfterItsTime() throws Exception {
        // The arguments are the message, the button text, the button listener, 500 ms before the
        // button appears, a flag, and 3000 ms before the dialog closes itself. So the button is
        // GONE at 100 ms and VISIBLE at 600 ms.
        UIProcess.show(activity, "Working", "Retry", v -> clicks.add("retry"), 500, false, 3000);
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = (Button) text(dialog, "btnUIProcessConfirm");
        assertEquals("Working", text(dialog, "txtUIProcessMessage").getText().toString());
        assertEquals("Retry", button.getText().toString());
        assertEquals(View.GONE, button.getVisibility());
        settle(500);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(List.of("retry"), clicks);

        // The short form reuses the same dialog instance. It passes no button text, which hides
        // the button again.
        UIProcess.show(activity, "Still working");
        settle(100);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Still working", text(dialog, "txtUIProcessMessage").getText().toString());
        assertEquals("no button text hides the button", View.GONE, text(dialog, "btnUIProcessConfirm").getVisibility());

        // An empty message hides the message view. A delay of 0 shows the button at once, even
        // with a null listener, and 1000 ms closes the dialog.
        UIProcess.show(activity, "", "Go", null, 0, false, 1000);
        settle(100);
        assertEquals(View.GONE, text(dialog, "txtUIProcessMessage").getVisibility());
        assertEquals(View.VISIBLE, text(dialog, "btnUIProcessConfirm").getVisibility());
        settle(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void uiProcessShownFromANewScreenAfterTheFirstFinishedBelongsToTheNewScreen() throws Exception {
        // The first UIProcess is closed and its activity finished before a second activity shows
        // one. The single instance must therefore build its dialog on the new screen, not on the
        // finished one.
        UIProcess.show(activity, "First");
        settle(100);
        UIProcess.close();
        settle(100);
        activity.finish();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        UIProcess.show(second, "Second");
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A Dialog wraps its activity in a ContextWrapper, so the base context tells which
        // activity owns it.
        assertSame(second, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Second", text(dialog, "txtUIProcessMessage").getText().toString());
    }
}
