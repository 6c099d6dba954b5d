/*
 * Requests the partner open id and open token for an app id from BBKAccountManager and maps the
 * JSON reply onto OpenTokenCallback. refreshOpenToken registers a result listener before sending
 * the request, and that listener removes itself after the first reply it gets. Failures carry code
 * 0 when the account is not signed in, 2 when the reply has stat 441, and 3 for any other reply or
 * unparsable JSON.
 */
package com.vivo.unionpay.account.sdk;

import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.vivo.unionpay.account.base.callback.OpenTokenCallback;
import com.vivo.unionpay.utils.JsonUtils;
import com.vivo.unionpay.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTokenUpdater {

    private static final String TAG = "SdkTokenUpdater";

    public SdkTokenUpdater() {

    }

    /**
     * get open token from vivo account
     */
    public void refreshOpenToken(final BBKAccountManager vivoAccountManager, String appId,
            final OpenTokenCallback callback) {
        // A null manager or callback ends the call without any callback.
        if (vivoAccountManager == null || callback == null) {
            return;
        }

        Logger.debug(TAG, "refreshOpenToken");
        if (vivoAccountManager.isLogin()) {
            // Registering before the request makes sure the reply has a listener when it arrives.
            vivoAccountManager.registeonAccountInfoRemouteResultListeners(
                    new OnAccountInfoRemouteResultListener() {
                        @Override
                        public void onAccountInfoResult(String result) {
                            Logger.debug(TAG, "get open token result");
                            onOpenTokenResult(result, callback);
                            vivoAccountManager.unRegistonAccountInfoRemouteResultListeners(this);

                        }
                    });

            vivoAccountManager.getAccountInfoForExternalApp(
                    false, null, appId, vivoAccountManager.getSignKey());
        } else {
            callback.onFailure(0, "");
        }
    }

    /**
     * Success depends only on a non-empty partnerOpenid, and openToken is passed on as read; for
     * example {"stat":441,"msg":"m"} without partnerOpenid gives onFailure(2, "m").
     */
    private void onOpenTokenResult(String result, OpenTokenCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!TextUtils.isEmpty(JsonUtils.getString(jsonObject, "partnerOpenid"))) {
                callback.onSuccess(JsonUtils.getString(jsonObject, "partnerOpenid"),
                        JsonUtils.getString(jsonObject, "openToken"));
            } else {
                if (441 == JsonUtils.getInt(jsonObject, "stat")) {
                    Logger.debug(TAG, "token invalid");
                    callback.onFailure(2, JsonUtils.getString(jsonObject, "msg"));
                } else {
                    callback.onFailure(3, JsonUtils.getString(jsonObject, "msg"));
                }
            }
        } catch (JSONException e) {
            // the raw result may carry the open token, so it is not logged
            Logger.error(TAG, "parse account info error");
            // Malformed JSON is reported with the same code 3 as other failures.
            callback.onFailure(3, e.getMessage());
        }
    }

}
