/*
 * Opens a screen of the payment app by launching a view intent for a URI, limited to that app's
 * package and extended with the caller's screen state, and reports whether the launch was started.
 */
package com.vivo.unionpay.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.unionpay.utils.AppUtils;
import com.vivo.unionpay.utils.Logger;
import com.vivo.unionpay.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class JumpUtils {

    /**
     * Returns false without launching when jumpUri is null or empty, or when no activity resolves
     * the intent. A caller-supplied map is changed in place: orientation as the Configuration
     * number, fullscreen as true or false and clientPkg are put into it, overwriting any keys of
     * the same name. The result returns to the activity's onActivityResult with requestCode.
     */
    public static boolean jumpTo(Activity activity, String clientPkg,
                              Map<String, String> params, String jumpUri, int requestCode) {
        if (TextUtils.isEmpty(jumpUri)) {
            Logger.e("JumpUtils", "jumpTo, but jump uri is null!");
            return false;
        }
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("orientation", String.valueOf(activity.getResources().getConfiguration().orientation));
        params.put("fullscreen", String.valueOf(AppUtils.isFullscreen(activity)));
        params.put("clientPkg", clientPkg);
        jumpUri = UrlUtils.appendParams(jumpUri, params);
        Logger.d("JumpUtils", "appended jumpUri = " + jumpUri);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(jumpUri));
            intent.setPackage("com.vivo.unionpay");
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
