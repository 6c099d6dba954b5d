/*
 * Static helpers that read facts from Android system services (the running process, the activity
 * window, an installed package) and set the VM StrictMode policy. Both version lookups share
 * getPackageInfo, which maps a missing package to null so that each caller can return its own
 * default.
 */
package com.vivo.unionpay.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.StrictMode;
import android.view.WindowManager;

import com.vivo.frameworksupportLib.util.DensityUtils;

import java.util.List;

public class AppUtils {

    /**
     * The name of the process this code runs in, or null when the system does not list it.
     */
    public static String getProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, hence the check before the loop.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first listed process whose pid equals this process's pid supplies the name.
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static boolean isFullscreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        // True only when the FLAG_FULLSCREEN bit is set in the window's layout flags, whatever
        // other bits are set.
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static int dp2px(Context context, float dp) {
        return DensityUtils.dp2px(context, dp);
    }

    /**
     * Lets file:// URIs leave the app (allowed) or has StrictMode detect them again.
     */
    public static void setFileUriExposureAllowed(boolean allowed) {
        // A fresh builder starts with no checks, so the built policy replaces the whole VM policy
        // and drops any other detections set earlier.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        if (!allowed) {
            builder.detectFileUriExposure();
        }
        StrictMode.setVmPolicy(builder.build());
    }

    /**
     * 0 when the package is not installed.
     */
    public static int getAppVersionCode(Context context, String pkgName) {
        PackageInfo info = getPackageInfo(context, pkgName);
        return info != null ? info.versionCode : 0;
    }

    /**
     * null when the package is not installed.
     */
    public static String getVersionName(Context context, String pkgName) {
        PackageInfo info = getPackageInfo(context, pkgName);
        return info != null ? info.versionName : null;
    }

    private static PackageInfo getPackageInfo(Context context, String pkgName) {
        try {
            // Flags 0 ask only for basic package info. NameNotFoundException is the only failure
            // mapped to null; other runtime exceptions propagate to the caller.
            return context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
