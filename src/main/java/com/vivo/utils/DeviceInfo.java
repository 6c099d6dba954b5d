package com.vivo.utils;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The device facts that go with each call to the account server.
 */
public class DeviceInfo {

    private static final Map<String, String> info = new HashMap<String, String>();

    public static synchronized void initInfo(Context context) {
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("pkgName", context.getPackageName());
    }

    public static synchronized Map<String, String> getInfo() {
        return new HashMap<String, String>(info);
    }
}
