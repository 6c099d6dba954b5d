package com.vivo.unionpay.sdk;

import android.app.Activity;
import android.content.Context;

import com.vivo.unionpay.account.base.callback.LoginCallback;
import com.vivo.unionpay.account.sdk.SdkAccountManager;
import com.vivo.unionpay.sdk.install.ApkInstaller;
import com.vivo.unionpay.sdk.open.VivoAccountCallback;
import com.vivo.unionpay.sdk.open.VivoPayCallback;
import com.vivo.unionpay.sdk.open.VivoPayInfo;
import com.vivo.unionpay.utils.AppUtils;
import com.vivo.unionpay.utils.Logger;

/**
 * Chooses between the payment app and the SDK's own paths. Without the payment app, login goes
 * through SdkAccountManager and a pay waits while the player is offered to install the payment
 * app.
 */
public class SdkDispatcher implements LoginCallback {

    /** setOption keys. */
    public static final int OPTION_USER_PAY_CHANNEL = 1;
    public static final int OPTION_NEED_COMPLETE_CALLBACK_FOR_DN = 2;

    private static final String TAG = "SdkDispatcher";

    private boolean userPayChannel;
    private boolean needCompleteCallbackForDN;
    private Activity loginActivity;
    private Runnable waitingPay;

    public SdkDispatcher(Context context) {
        userPayChannel = AppUtils.getAppVersionCode(context, "com.vivo.unionpay") > 0;
    }

    /**
     * True when the login is for the payment app; otherwise the SDK signs the player in itself.
     */
    public boolean tryLoginFromApk(Activity activity, String appId, VivoAccountCallback callback) {
        if (userPayChannel) {
            return true;
        }
        loginActivity = activity;
        SdkAccountManager.getInstance().login(activity, this);
        return false;
    }

    /**
     * True when the pay is for the payment app; otherwise the pay waits and the install dialog
     * shows.
     */
    public boolean tryPay(final Activity activity, final VivoPayInfo vivoPayInfo,
                          final VivoPayCallback payCallback, final int payType) {
        if (userPayChannel) {
            return true;
        }
        waitingPay = new Runnable() {
            @Override
            public void run() {
                UnionManager.getInstance().pay(activity, vivoPayInfo, payCallback, payType);
            }
        };
        new ApkInstaller(activity).showInstallDialog(false);
        return false;
    }

    /**
     * A waiting pay goes on once the payment app is used, or ends with result 1 when it is not and
     * the game wants a result.
     */
    public void configure(boolean userPayChannel, boolean needCompleteCallbackForDN) {
        this.userPayChannel = userPayChannel;
        this.needCompleteCallbackForDN = needCompleteCallbackForDN;
        Runnable pay = waitingPay;
        if (pay == null) {
            return;
        }
        if (userPayChannel) {
            waitingPay = null;
            pay.run();
        } else if (needCompleteCallbackForDN) {
            waitingPay = null;
            UnionManager.getInstance().onPayResult(1);
        }
    }

    public void setOption(int key, boolean value) {
        if (key == OPTION_USER_PAY_CHANNEL) {
            configure(value, needCompleteCallbackForDN);
        } else if (key == OPTION_NEED_COMPLETE_CALLBACK_FOR_DN) {
            configure(userPayChannel, value);
        }
    }

    public void onPackageRemoved() {
        userPayChannel = false;
    }

    @Override
    public void onStartLogin() {
        Logger.d(TAG, "sdk login started");
    }

    @Override
    public void onToVivoAccount() {
        Logger.d(TAG, "sdk login on the account page");
    }

    @Override
    public void onLoginSuccess(String openId, String token) {
        UnionManager.getInstance().onAccountLogin(0, openId, token);
    }

    @Override
    public void onTokenInvalid(boolean lowVersion) {
        UnionManager.getInstance().onAccountLogin(2, null, null);
        SdkAccountManager.getInstance().toVivoAccount(loginActivity);
    }

    @Override
    public void onLoginFailed(int code) {
        UnionManager.getInstance().onAccountLogin(code, null, null);
    }
}
