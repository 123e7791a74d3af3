/*
 * Shows toasts, alerts, two-button confirms, tips and a loading spinner from any thread: the toast
 * and dialog methods post their work through common.postMainThread, while tip and loading hand off
 * to Tip and Loading. All instances share one static context, which each constructor sets.
 */
package com.meltafen.model.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltafen.common;

public class GMDialog
{
    /**
     * Static, so building any GMDialog replaces the context used by every existing instance.
     */
    private static Context mContext;
    public GMDialog(Context context)
    {
        mContext = context;
    }

    public static GMDialog init(Context context)
    {
        return new GMDialog(context);
    }

    public void task(String message)
    {
        common.postMainThread(()->{
            Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    public void alert(String message)
    {
        // Empty title and no listener; the OK button then only closes the dialog.
        alert("",message,null);
    }

    public void alert(String title,String message)
    {
        alert(title,message,null);
    }

    /**
     * Neither the back key nor an outside touch closes it, so OK is the only way out. The width is
     * set to 95% of the display after show(), so a 1080 px wide display gives 1026 px; any
     * exception is printed and swallowed.
     */
    public void alert(String  title,String message,DialogInterface.OnClickListener listener)
    {
        common.postMainThread(()->{
            try
            {
                final AlertDialog alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",listener);
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
                Window w = alert.getWindow();
                Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                WindowManager.LayoutParams p = w.getAttributes();
                p.width = (int) (d.getWidth() * 0.95);
                p.gravity = Gravity.CENTER;
                w.setAttributes(p);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Built on common.mContext, while the display size comes from mContext; outside touches do not
     * close it, but the back key still can, since setCancelable is not called.
     */
    public void comfirm(String title,String message,String ok_text,DialogInterface.OnClickListener onOK,String cancel_text,DialogInterface.OnClickListener onCancel)
    {
        common.postMainThread(()->{
            try
            {
                final AlertDialog alert = new AlertDialog.Builder(common.mContext).setTitle(title).setMessage(message).setPositiveButton(ok_text, onOK).setNegativeButton(cancel_text,onCancel).create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                Window w = alert.getWindow();
                Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                WindowManager.LayoutParams p = w.getAttributes();
                p.width = (int) (d.getWidth() * 0.95);
                p.gravity = Gravity.CENTER;
                w.setAttributes(p);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    public void tip(String message) {
        Tip.show(mContext,message,false, Tip.TipType.None);
    }

    public void tip(String message,Tip.TipType type) {
        Tip.show(mContext,message,false, type);
    }

    /**
     * Both loading overloads pass 120000 ms, so the spinner closes itself after two minutes unless
     * loadingClose runs first.
     */
    public void loading(){
        Loading.show(mContext,"", false,120000);
    }

    public void loading(String message){
        Loading.show(mContext,message, false,120000);
    }

    public void loadingClose(){
        Loading.close();
    }
}
