/*
 * Shows a progress dialog with a message, an optional button that can appear after a delay, and a
 * timer that closes it, three minutes by default. Every call runs on the main thread, re-applies
 * the layout, text and button, then restarts both timers: ShowButtonHandler for the delayed button
 * and CloseHandler for the auto-close. close only dismisses, so the instance stays for later
 * calls.
 */
package com.meltafen.model.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltafen.Res;
import com.meltafen.common;

/**
 * There is one dialog that is reused on one screen. Repeated calls update its text and button in
 * place and only call show() when it is hidden.
 */
public class UIProcess extends Dialog
{
    public UIProcess(Context context, int res)
    {
        super(context,res);
    }

    private static Handler CloseHandler;
    private static Handler ShowButtonHandler;

    private static UIProcess _this;
    /**
     * 3*60*1000 = 180000 ms, the close time used by the shorter overloads, which also pass false
     * for canTouchCancel.
     */
    private static int defaultTimeout = 3*60*1000;
    public static void show(Context context, String text){
        show(context,text, "", null,0,false,defaultTimeout);
    }

    public static void show(Context context, String text,String buttonText, View.OnClickListener listener){
        // buttonShowTime 0 shows the button at once.
        show(context,text, buttonText, listener,0,false,defaultTimeout);
    }

    public static void show(Context context, String text, String buttonText, View.OnClickListener listener,int buttonShowTime){
        show(context,text, buttonText, listener,buttonShowTime,false,defaultTimeout);
    }

    public static void show(final Context context, final String text, final String buttonText, final View.OnClickListener listener, final int buttonShowTime, boolean canTouchCancel, final int time)
    {
        common.postMainThread(()->{
            try{
                // A dialog built on another screen is not reused; it is closed first if that screen
                // still shows it.
                if(_this == null || ((ContextWrapper)_this.getContext()).getBaseContext() != context)
                {
                    // Dismissed only while its window is still attached, then replaced by a dialog
                    // for the new context.
                    if(_this != null && _this.getWindow().getDecorView().isAttachedToWindow()) _this.dismiss();
                    _this = new UIProcess(context,Res.style(context,"module_loanding_dialog"));
                }
                _this.setCancelable(canTouchCancel);
                _this.setCanceledOnTouchOutside(false);
                // The layout is set again on every call, so the views found below are fresh and
                // visibility changes from an earlier call do not carry over.
                _this.setContentView(Res.layout(context, "sdk_uiprocess"));
                _this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                _this.setTitle("");
                TextView txtMessage = _this.findViewById(Res.Id(context,"txtUIProcessMessage"));

                // Only the empty string hides the message; any other text, null included, is
                // passed to setText.
                if("".equalsIgnoreCase(text))
                {
                    txtMessage.setVisibility(View.GONE);
                }
                else
                {
                    txtMessage.setText(text);
                }

                // 提示按钮
                final Button btn = _this.findViewById(Res.Id(context,"btnUIProcessConfirm"));
                // 按钮文本显示
                if(buttonText == null || "".equalsIgnoreCase(buttonText))
                {
                    // Null or empty button text hides the button, and the listener and delay are
                    // then ignored.
                    btn.setVisibility(View.GONE);
                }
                else
                {
                    btn.setText(buttonText);
                    // 按钮响应事件绑定
                    if(listener != null) btn.setOnClickListener(listener);
                    // 是否需要延时启用按钮
                    if(buttonShowTime>0){
                        btn.setVisibility(View.GONE);
                        if(ShowButtonHandler == null){
                            ShowButtonHandler = new Handler();
                            ShowButtonHandler.postDelayed(()->btn.setVisibility(View.VISIBLE),buttonShowTime);
                        }else{
                            ShowButtonHandler.removeCallbacksAndMessages(null);
                            ShowButtonHandler.postDelayed(()->btn.setVisibility(View.VISIBLE),buttonShowTime);
                        }
                    }
                }

                // show() runs only when hidden, so updates to a visible dialog do not show it
                // again.
                if(!_this.isShowing()) _this.show();

                // Each call restarts the close timer: calls at 0 s and 60 s with the default time
                // close the dialog at 240 s.
                if(CloseHandler == null){
                    CloseHandler = new Handler();
                    CloseHandler.postDelayed(()->close(),time);
                }else{
                    CloseHandler.removeCallbacksAndMessages(null);
                    CloseHandler.postDelayed(()->close(),time);
                }
            }catch (Exception e){
                Log.e(common.TAG,"=== SDK Log === UIProcess Error "+e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public static void close()
    {
        if(_this==null) return;
        common.postMainThread(()->{
            // Only dismisses; _this is kept, so the next show on the same screen reuses it.
            if(_this!=null) _this.dismiss();
        });
    }
}
