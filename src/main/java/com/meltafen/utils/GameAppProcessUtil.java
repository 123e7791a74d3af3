/*
 * Finds this process's entry among the running app processes by pid and compares its name with the
 * package name.
 */
package com.meltafen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells whether this process is the app's main process, whose name is the package name.
 */
public class GameAppProcessUtil
{
    public static boolean isMainProcess(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        // With no ActivityManager, no process list, or a pid that is not listed, the answer is
        // false rather than an error.
        if (processes == null) return false;
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) return context.getPackageName().equals(info.processName);
        }
        return false;
    }
}
