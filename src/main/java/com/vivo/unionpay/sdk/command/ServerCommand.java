package com.vivo.unionpay.sdk.command;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionpay.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command from the payment app. Its data is a JSON object; data that is not, or that lacks a
 * value the command needs, is logged and the command does nothing.
 */
public abstract class ServerCommand {

    public void execute(Context context, String data) {
        try {
            execute(context, new JSONObject(TextUtils.isEmpty(data) ? "{}" : data));
        } catch (JSONException e) {
            Logger.e("ServerCommand", getClass().getSimpleName() + " dropped, data = " + data);
        }
    }

    protected abstract void execute(Context context, JSONObject data) throws JSONException;
}
