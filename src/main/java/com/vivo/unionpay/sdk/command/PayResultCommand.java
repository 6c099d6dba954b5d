package com.vivo.unionpay.sdk.command;

import android.content.Context;

import com.vivo.unionpay.sdk.UnionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 10001: the result of the pay page, {"result": 0 paid, 1 failed, 2 cancelled}.
 */
public class PayResultCommand extends ServerCommand {

    @Override
    protected void execute(Context context, JSONObject data) throws JSONException {
        UnionManager.getInstance().onPayResult(data.getInt("result"));
    }
}
