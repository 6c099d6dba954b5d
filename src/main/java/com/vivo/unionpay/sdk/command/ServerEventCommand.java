package com.vivo.unionpay.sdk.command;

import android.content.Context;

import com.vivo.unionpay.sdk.UnionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 10005: an option the payment app sets, {"key": one of SdkDispatcher's option keys, "value"}.
 */
public class ServerEventCommand extends ServerCommand {

    @Override
    protected void execute(Context context, JSONObject data) throws JSONException {
        UnionManager.getInstance().setOption(data.getInt("key"), data.getBoolean("value"));
    }
}
