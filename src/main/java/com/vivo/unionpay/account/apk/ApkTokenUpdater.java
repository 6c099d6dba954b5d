/*
 * Requests an open token for an app id through the account manager and turns the JSON reply into
 * an OpenTokenCallback outcome. A one-shot listener is registered before the request and removes
 * itself on its first result. onOpenTokenResult then maps the reply: a non-empty partnerOpenid is
 * success, stat 441 is failure code 2, and anything else, including JSON that fails to parse, is
 * failure code 3.
 */
package com.vivo.unionpay.account.apk;

import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnOpentokenResultListener;
import com.vivo.unionpay.account.base.callback.OpenTokenCallback;
import com.vivo.unionpay.utils.JsonUtils;
import com.vivo.unionpay.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkTokenUpdater {

    private static final String TAG = "ApkTokenUpdater";

    /**
     * 通过token获取用户open id
     *
     * @param accountManager 账号sdk实例
     * @param appId      应用id
     * @param callback    数据回调
     */
    public void refreshOpenToken(final BBKAccountManager accountManager,
                                 String appId,
                                 final OpenTokenCallback callback) {
        // Registering before getAccountInfoForOpentoken means a result delivered during or right
        // after that call is not missed.
        accountManager.registerOnOpentokenResultListener(new OnOpentokenResultListener() {
            @Override
            public void onOpentokenResult(String result) {
                Logger.debug(TAG, "get open token result");
                // 注销tokenResultListener
                accountManager.unRegisterOnOpentokenResultListener(this);
                onOpenTokenResult(result, callback);
            }
        });
        accountManager.getAccountInfoForOpentoken(false, null, appId);
    }

    /**
     * 回调数据解析
     *
     * @param result 账号sdk返回的json数据
     * @param callback 数据回调
     */
    private void onOpenTokenResult(String result, OpenTokenCallback callback) {
        try {
            JSONObject data = new JSONObject(result);
            // 如果partnerOpenid存在，表示获取成功
            if (!TextUtils.isEmpty(JsonUtils.getString(data, "partnerOpenid"))) {
                callback.onSuccess(JsonUtils.getString(data, "partnerOpenid"), JsonUtils.getString(data, "openToken"));
            } else if (JsonUtils.getInt(data, "stat") == 441) {
                Logger.debug(TAG, "token invalid");
                callback.onFailure(2, JsonUtils.getString(data, "msg"));
            } else {
                callback.onFailure(3, JsonUtils.getString(data, "msg"));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "parse account info error");
            callback.onFailure(3, e.getMessage());
        }
    }
}
