/*
 * Holds one process-wide server address, which init reads from the app's manifest meta-data and
 * getServer returns. getServer gives null until init runs, and also when the package lookup fails,
 * the metadata is missing or the key is absent.
 */
package com.evmerel.account.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The account server's address, scheme://host[:port], from the app's manifest:
 * {@code <meta-data android:name="com.evmerel.account.SERVER" android:value="..."/>}.
 */
public class DomainHelper {

    public static final String SERVER_META_DATA = "com.evmerel.account.SERVER";

    private static DomainHelper instance;
    private String server;

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized DomainHelper getInstance() {
        if (instance == null) {
            instance = new DomainHelper();
        }
        return instance;
    }

    public void init(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            server = metaData != null ? metaData.getString(SERVER_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            server = null;
        }
    }

    public String getServer() {
        return server;
    }
}
