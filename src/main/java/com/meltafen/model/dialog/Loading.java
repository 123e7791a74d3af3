/*
 * Shows one spinner dialog at a time from any thread, with an optional message and a timer that
 * closes it. Each show dismisses the previous dialog, builds a fresh one from named resources and
 * restarts the timer; close dismisses whatever _this holds.
 */
package com.meltafen.model.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltafen.Res;
import com.meltafen.common;

public class Loading extends Dialog
{
    public Loading(Context context, int res)
    {
        super(context,res);
    }

    private static Loading _this;
    /**
     * Created on the first show, which runs on the main thread, so its delayed close runs there
     * too.
     */
    private static Handler CloseHandler;

    /**
     * Defaults: empty message, the back key does not cancel, and it closes after 6000 ms.
     */
    public static void show(Context context){
        show(context,"",false,6000);
    }

    public static void show(Context context,String text, int time){
        show(context,text,false,time);
    }

    public static void show(final Context context, final String text, boolean canTouchCancel, final int time)
    {
        common.postMainThread(()->{
            try{
                if (_this != null && _this.isShowing()) {
                    _this.dismiss();
                }

                _this = new Loading(context,Res.style(context,"module_loanding_dialog"));
                _this.setCancelable(canTouchCancel);
                _this.setCanceledOnTouchOutside(false);
                _this.setTitle("");
                _this.setContentView(Res.layout(context, "sdk_loading"));
                _this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView txtMessage = _this.findViewById(Res.Id(context,"txtmessage"));

                // A null or empty text hides the message view and leaves only the spinner.
                if(text!=null&&!TextUtils.isEmpty(text))
                {
                    txtMessage.setText(text);
                }
                else
                {
                    txtMessage.setVisibility(View.GONE);
                }

                // 显示菊花
                _this.show();

                // 隐藏菊花
                // Each show cancels the earlier timer, so the dialog closes after its own time.
                if(CloseHandler == null) CloseHandler = new Handler();
                CloseHandler.removeCallbacksAndMessages(null);
                CloseHandler.postDelayed(()->{
                    close();
                },time);
            }
            catch (Exception e)
            {
                // Any exception is logged at debug level and swallowed.
                Log.d(common.TAG, "GMLog:  " + e.getMessage());
            }
        });
    }

    public static void close()
    {
        // _this is never set back to null, so this return skips only calls made before the first
        // show.
        if(_this==null) return;
        common.postMainThread(()->{
            if(_this!=null) _this.dismiss();
        });
    }
}
