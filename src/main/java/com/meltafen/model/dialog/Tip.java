/*
 * Shows a text tip built from named resources, always on the main thread through
 * common.postMainThread. The static _this holds the last tip so that the next show can dismiss it
 * first.
 */
package com.meltafen.model.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.meltafen.Res;
import com.meltafen.common;

/**
 * A short message in a small dialog that closes itself after 2000 ms. Each show replaces the
 * previous tip.
 */
public class Tip extends Dialog
{
    public enum TipType
    {
        None
    }

    public Tip(Context context, int res)
    {
        super(context, res);
    }

    private static Tip _this;

    public static void show(final Context context, final String text, boolean canTouchCancel, TipType type)
    {
        common.postMainThread(()->{
            try {
                if (_this != null && _this.isShowing()) {
                    _this.dismiss();
                }
                // Style, layout and view id are found by name at run time through Res; if any step
                // fails, the exception is logged and no tip shows.
                final Tip tip = new Tip(context, Res.style(context, "module_loanding_dialog"));
                _this = tip;
                tip.setCancelable(canTouchCancel);
                tip.setCanceledOnTouchOutside(canTouchCancel);
                tip.setContentView(Res.layout(context, "sdk_tip"));
                tip.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ((TextView) tip.findViewById(Res.Id(context, "txtTipMessage"))).setText(text);
                tip.show();
                // new Handler() binds to the main looper here because this code runs there; each
                // tip dismisses itself after 2000 ms, even one that a newer tip already replaced.
                new Handler().postDelayed(tip::dismiss, 2000);
            } catch (Exception e) {
                Log.e(common.TAG, "=== SDK Log === Tip Error " + e.getMessage());
            }
        });
    }
}
