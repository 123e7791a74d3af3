/*
 * Each round posts onRun to the main looper, and the listener decides whether to continue, report
 * an error or end; once ended, no further runs or errors go through.
 */
package com.meltafen.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltafen.common;

/**
 * A retry loop on the main looper: start() runs onRun after the delay, continueRun() runs it again
 * after the interval, toError() counts the failure and calls onError, and toEnd() stops the loop and
 * calls onEnd once.
 */
public class MonitorTask
{
    public interface TaskListener
    {
        void onRun(MonitorTask task);

        void onError(MonitorTask task);

        void onEnd();
    }

    /**
     * Counts every toError call since construction and is never reset.
     */
    public long errorCount = 0;

    private final String mName;
    private final TaskListener mListener;
    private final long mDelay;
    private final long mInterval;
    /**
     * Every run is posted to the main looper, so onRun always runs on the main thread, whatever
     * thread calls start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, because toEnd may be called on a thread other than the one that runs the posted
     * tasks.
     */
    private volatile boolean mEnded = false;

    public MonitorTask(String name, TaskListener listener)
    {
        this(name, listener, 0L, 1000L);
    }

    public MonitorTask(String name, TaskListener listener, long delayMs, long intervalMs)
    {
        mName = name;
        mListener = listener;
        mDelay = delayMs;
        mInterval = intervalMs;
    }

    public void start()
    {
        run(mDelay);
    }

    public void continueRun()
    {
        run(mInterval);
    }

    private void run(long delay)
    {
        if (mEnded) return;
        mHandler.postDelayed(()->{
            // Checked again when the run fires, so a toEnd between posting and running drops this
            // run.
            if (!mEnded) mListener.onRun(this);
        }, delay);
    }

    public void toError(String msg)
    {
        if (mEnded) return;
        errorCount++;
        Log.e(common.TAG, String.format("=== SDK Log === %s error %s: %s", mName, errorCount, msg));
        // onError does not schedule a retry by itself; the listener calls continueRun to try
        // again.
        mListener.onError(this);
    }

    /**
     * The lock together with the mEnded check makes onEnd run at most once, even if two threads
     * call toEnd.
     */
    public synchronized void toEnd()
    {
        if (mEnded) return;
        mEnded = true;
        // Removes every run this handler still has pending.
        mHandler.removeCallbacksAndMessages(null);
        Log.i(common.TAG, String.format("=== SDK Log === %s end", mName));
        mListener.onEnd();
    }
}
