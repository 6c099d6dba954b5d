/*
 * Connects a game client to the system account through BBKAccountManager and caches the partner
 * open id and open token that result. getInstance hands out one process-wide manager, and init
 * must run first because login and the queries use the fields it sets. login either refreshes the
 * token at once, when the system account is already signed in, or clears the cache, registers an
 * accounts listener and opens the external login page; that listener refreshes the token once
 * sign-in changes. Refresh results land in mAccountInfo, which isLogin and getUid read, and go to
 * a pending LoginCallback that is dropped after success or a final failure.
 */
package com.vivo.unionpay.account.sdk;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnBBKAccountsUpdateListener;
import com.vivo.unionpay.account.base.model.AccountInfo;
import com.vivo.unionpay.account.base.callback.LoginCallback;
import com.vivo.unionpay.account.base.callback.OpenTokenCallback;
import com.vivo.unionpay.utils.Logger;

/**
 * Android SDK Account Manager
 */
public class SdkAccountManager {
    private static final String TAG = "SdkAccountManager";
    /**
     * Created lazily; the synchronized getInstance keeps two threads from each building one.
     */
    private static SdkAccountManager sManagerInstance;
    /**
     * Null until init succeeds, and init treats non-null as already set up, so later init calls
     * change nothing.
     */
    private BBKAccountManager mAccountManager;
    private Context mContext;
    private SdkTokenUpdater mTokenUpdater;
    private String mClientPkg;
    /**
     * Pending login listener, set by login and cleared after success, after a failure other than
     * an invalid token, or by onLoginCancel.
     */
    private LoginCallback mLoginCallback;
    /**
     * Open id and token from the last successful refresh or onApkLogin; isLogin is true exactly
     * when this is non-null.
     */
    private AccountInfo mAccountInfo;

    private String mAppId;
    /**
     * Joined with the client package, e.g. "com.example.game" becomes
     * "VivoUnionSdk_Game_com.example.game", and sent as the from-detail argument of the login
     * request.
     */
    private static final String FROM_DETAIL_PREFIX = "VivoUnionSdk_Game_";

    private static final String LOGIN_PAGE = "2";

    public static synchronized SdkAccountManager getInstance() {
        if (sManagerInstance == null) {
            sManagerInstance = new SdkAccountManager();
        }
        return sManagerInstance;
    }

    private SdkAccountManager() {

    }

    /**
     * Takes effect only when not yet set up, context is non-null and appId is non-empty; the
     * application context is kept so no activity stays referenced.
     */
    public void init(Context context, String appId) {
        if (mAccountManager == null && context != null && !TextUtils.isEmpty(appId)) {
            mContext = context.getApplicationContext();
            mAccountManager = BBKAccountManager.getInstance(mContext);
            mAppId = appId;
            mClientPkg = context.getPackageName();
            mTokenUpdater = new SdkTokenUpdater();
        }
    }

    /**
     * login vivo account and get open token;
     */
    public void login(Activity activity, LoginCallback loginCallback) {
        Logger.debug(TAG, "sdk account login; isLogin=" + mAccountManager.isLogin());
        mLoginCallback = loginCallback;

        if (mAccountManager.isLogin()) {
            updateOpenToken();
        } else {
            mAccountInfo = null;
            // The listener is registered before the login page opens so the sign-in change it
            // waits for is not missed.
            mAccountManager.registBBKAccountsUpdateListener(mAccountListener);
            toVivoAccount(activity);
        }

    }

    /**
     * Does nothing unless a login callback is pending; onStartLogin fires only after the login
     * page has been requested.
     */
    public void toVivoAccount(Activity activity) {
        if (mLoginCallback != null) {
            mAccountManager.accountLoginForExternalApp(
                    mClientPkg,
                    FROM_DETAIL_PREFIX + mClientPkg,
                    LOGIN_PAGE, activity);
            mLoginCallback.onStartLogin();
        }
    }

    /**
     * Without a callback a later token result is still cached but reported to nobody.
     */
    public void onLoginCancel() {
        mLoginCallback = null;
    }

    public String getUid() {
        if (mAccountInfo != null) {
            return mAccountInfo.getPartnerOpenid();
        }
        return "";
    }

    /**
     * Stores credentials delivered from outside without a refresh, and notifies no callback.
     */
    public void onApkLogin(String partnerOpenId, String openToken) {
        mAccountInfo = new AccountInfo();
        mAccountInfo.setPartnerOpenid(partnerOpenId);
        mAccountInfo.setOpenToken(openToken);
    }

    public boolean isLogin() {
        return mAccountInfo != null;
    }

    /**
     * Reports the system account state, whereas isLogin reports whether this manager holds a
     * token.
     */
    public boolean isVivoLogin() {
        return mAccountManager.isLogin();
    }

    /**
     * get open token from remote.
     */
    public void updateOpenToken() {
        mTokenUpdater.refreshOpenToken(mAccountManager, mAppId, new OpenTokenCallback() {
            @Override
            public void onSuccess(String partnerOpenId, String openToken) {
                mAccountInfo = new AccountInfo();
                mAccountInfo.setPartnerOpenid(partnerOpenId);
                mAccountInfo.setOpenToken(openToken);
                if (mLoginCallback != null) {
                    mLoginCallback.onLoginSuccess(partnerOpenId, openToken);
                    mLoginCallback = null;
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Logger.debug(TAG, "code = " + code + ", msg = " + errMsg);
                if (mLoginCallback != null) {
                    // Code 2 is what SdkTokenUpdater sends for stat 441, and the callback stays
                    // pending for that case; codes 0 and 3 are reported as 102 and end the
                    // attempt.
                    if (code == 2) {
                        mLoginCallback.onTokenInvalid(false);
                    } else {
                        mLoginCallback.onLoginFailed(102);
                        mLoginCallback = null;
                    }
                }
            }
        });
    }

    public int getAccountVersion() {
        return mAccountManager.getVersion(mContext);
    }

    /**
     * Compares system sign-in with the cached token: signed in without a token triggers a refresh,
     * signed out with a token clears it, and equal states return while staying registered; after
     * acting it unregisters, so it handles one change per registration.
     */
    private OnBBKAccountsUpdateListener mAccountListener = new OnBBKAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            boolean isVivoLogin = mAccountManager.isLogin();
            boolean oldLoginState = isLogin();
            if (oldLoginState == isVivoLogin) {
                return;
            }
            Logger.debug(TAG, "account state changed | isLogin = " + isVivoLogin);
            if (!isVivoLogin) {
                mAccountInfo = null;
            } else {
                updateOpenToken();
            }
            mAccountManager.unRegistBBKAccountsUpdateListener(this);
        }
    };

}
