package com.vivo.unionpay.sdk.command;

import android.app.Activity;

import com.vivo.unionpay.sdk.JumpUtils;
import com.vivo.unionpay.sdk.UnionManager;

import java.util.Map;

/**
 * A pay that runs in the game's process: it opens the payment app's pay page with the order, and
 * the payment app answers with command 10001.
 */
public class LocalCommand extends Command {

    public static final String PAY_URI = "unionpay://com.vivo.unionpay/pay";

    private final Activity activity;

    public LocalCommand(Activity activity, int commandKey, Map<String, String> params) {
        super(commandKey, params);
        this.activity = activity;
    }

    public void execute() {
        // The key is the pay page's request code.
        if (!JumpUtils.jumpTo(activity, activity.getPackageName(), params, PAY_URI, getCommandKey())) {
            UnionManager.getInstance().onPayResult(1);
        }
    }
}
