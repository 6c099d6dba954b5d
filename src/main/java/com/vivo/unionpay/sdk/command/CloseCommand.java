/*
 * Turns the payment app's close request into a finish() of the activity that UnionManager
 * currently tracks; the incoming JSON data is never read.
 */
package com.vivo.unionpay.sdk.command;

import android.app.Activity;
import android.content.Context;

import com.vivo.unionpay.sdk.UnionManager;

import org.json.JSONObject;

/**
 * 10003: closes the game's current activity.
 */
public class CloseCommand extends ServerCommand {

    @Override
    protected void execute(Context context, JSONObject data) {
        Activity activity = UnionManager.getInstance().getCurrentActivity();
        // With no tracked activity, the command does nothing.
        if (activity != null) {
            activity.finish();
        }
    }
}
