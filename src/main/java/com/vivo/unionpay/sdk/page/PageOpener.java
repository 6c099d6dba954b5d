package com.vivo.unionpay.sdk.page;

import android.app.Activity;

import com.vivo.unionpay.sdk.JumpUtils;
import com.vivo.unionpay.sdk.install.ApkInstaller;

/**
 * Opens the payment app's page, or offers to install the payment app when it cannot.
 */
public class PageOpener {

    public static final String PAGE_URI = "unionpay://com.vivo.unionpay/page";

    private final Activity activity;

    public PageOpener(Activity activity) {
        this.activity = activity;
    }

    public void open() {
        if (!JumpUtils.jumpTo(activity, activity.getPackageName(), null, PAGE_URI, 0)) {
            new ApkInstaller(activity).showInstallDialog(false);
        }
    }
}
