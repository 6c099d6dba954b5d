/*
 * Parses the payment app's login answer. A result of 0 is first stored in SdkAccountManager, and
 * then every result, success or not, is passed to UnionManager.
 */
package com.vivo.unionpay.sdk.command;

import android.content.Context;

import com.vivo.unionpay.account.sdk.SdkAccountManager;
import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 10002: the result of a login through the payment app, {"result", "openid", "authtoken"}.
 */
public class LoginResultCommand extends ServerCommand {

    @Override
    protected void execute(Context context, JSONObject data) throws JSONException {
        // A missing or non-numeric result throws, so the whole answer is dropped; an absent openid
        // or authtoken becomes an empty string instead.
        int result = data.getInt("result");
        String openid = JsonUtils.getString(data, "openid");
        String authToken = JsonUtils.getString(data, "authtoken");
        if (result == 0) {
            SdkAccountManager.getInstance().onApkLogin(openid, authToken);
        }
        UnionManager.getInstance().onAccountLogin(result, openid, authToken);
    }
}
