/*
 * Tracks whether the account is signed in and, for each client package, keeps a login callback, an
 * app id and an AccountInfo, driving each client's login until an open token is obtained. login
 * records these entries and then either asks ApkTokenUpdater for a token or opens the account
 * login page. A listener registered in init reacts to a sign-in by rebuilding the cached account,
 * copying its fields into every client record and requesting tokens for clients still waiting.
 * init must run before other instance methods, because it creates the maps and the account manager
 * they use.
 */
package com.vivo.unionpay.account.apk;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnBBKAccountsUpdateListener;
import com.vivo.unionpay.account.base.callback.LoginCallback;
import com.vivo.unionpay.account.base.callback.OpenTokenCallback;
import com.vivo.unionpay.account.base.model.AccountInfo;
import com.vivo.unionpay.utils.AppUtils;
import com.vivo.unionpay.utils.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApkAccountManager {

    private static final String TAG = "ApkAccountManager";
    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls get the same object.
     */
    private static ApkAccountManager sManagerInstance;

    private static final String ACCOUNT_PKG_NAME = "com.evmerel.account";
    private static final String FROM_DETAIL_PREFIX = "VivoUnionApk_Game_";
    private static final String LOGIN_PAGE = "2";

    private Context mAppContext;

    private ApkTokenUpdater mTokenUpdater;

    private BBKAccountManager mAccountManager;

    /**
     * Keys are the client packages still waiting. An entry is removed on success, on any failure
     * other than an invalid token, or when the login is cancelled.
     */
    private Map<String, LoginCallback> mCallbacks;
    /**
     * isVivoLogin is true only while this is non-null; it is set when a sign-in is seen and
     * cleared on sign-out.
     */
    private AccountInfo mVivoAccount;
    private Map<String, AccountInfo> mCpAccounts;
    private Map<String, String> mCpAppId;

    public static synchronized ApkAccountManager getInstance() {
        if (null == sManagerInstance) {
            sManagerInstance = new ApkAccountManager();
        }
        return sManagerInstance;
    }

    private ApkAccountManager() {

    }

    public void init(Application context) {
        mAccountManager = BBKAccountManager.getInstance(context.getApplicationContext());
        mAccountManager.registBBKAccountsUpdateListener(mAccountUpdateListener);
        mTokenUpdater = new ApkTokenUpdater();
        mCpAccounts = new HashMap<>();
        mCpAppId = new HashMap<>();
        mCallbacks = new HashMap<>();
        mAppContext = context;
        // 已经登录时，需要初始化用户信息
        if (mAccountManager.isLogin()) {
            initAccount();
        }

    }

    public AccountInfo getAccountInfo(String clientPkg) {
        return mCpAccounts.get(clientPkg);
    }

    public boolean isVivoLogin() {
        return mVivoAccount != null;
    }

    public void login(Activity activity, String appId, String clientPkg, LoginCallback callback) {
        if (activity == null || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(clientPkg) || callback == null) {
            Logger.error(TAG, "login params error");
            return;
        }
        // Calling login again for the same package replaces its app id and callback and resets its
        // AccountInfo to an empty one.
        mCpAppId.put(clientPkg, appId);
        mCallbacks.put(clientPkg, callback);
        mCpAccounts.put(clientPkg, new AccountInfo());
        if (isVivoLogin()) {
            // 已经登录，直接获取open token
            updateOpenToken(clientPkg);
        } else {
            // 跳转到vivo账号登录
            toVivoAccount(activity, clientPkg);
        }
    }

    public void toVivoAccount(Activity activity, String clientPkg) {
        // The login page gets the caller's package name and a source tag made of a fixed prefix
        // plus the client package. The token is not requested here; the account-update listener
        // requests it once sign-in completes.
        mAccountManager.accountLogin(activity.getPackageName(), FROM_DETAIL_PREFIX + clientPkg,
                LOGIN_PAGE, activity);
        // 记录已经跳转到账号登录页
        LoginCallback cb = mCallbacks.get(clientPkg);
        if (cb != null) {
            cb.onToVivoAccount();
        }
    }

    /**
     * Only the callback is dropped. The app id and AccountInfo stay, so a token result still fills
     * the record but reports to no one.
     */
    public void onLoginCancel(String clientPkg) {
        mCallbacks.remove(clientPkg);
    }

    /**
     * The field initializer runs when the singleton is constructed, so this listener already
     * exists when init registers it.
     */
    private OnBBKAccountsUpdateListener mAccountUpdateListener = new OnBBKAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            boolean isLogin = mAccountManager.isLogin();
            // Only a switch between signed-out and signed-in is handled. For example, isLogin true
            // while an account is cached returns here.
            if (isVivoLogin() == isLogin) {
                return;
            }
            Logger.debug(TAG, "login state changed");
            // 登录状态发生变化
            if (!isLogin) {//退出登录
                // On sign-out only the cached account is cleared; client records and pending
                // callbacks stay.
                mVivoAccount = null;
            } else {
                // 重新拉取用户信息
                initAccount();
                onAccountChanged();
            }
        }
    };

    /**
     * 1、多Cp存在时，登录在新账号后，需要分别刷新不同CP的accesstoken
     * 2、切换账号后，需要更新CP对应的用户信息
     */
    private void onAccountChanged() {
        // 更新所有CP用户信息
        refreshCpAccounts();
        // 更新同意CP对应的open token
        Set<String> clientPkgs = mCallbacks.keySet();
        // Only packages with a pending callback get a new token request. Clients whose login
        // already finished get fresh account fields from refreshCpAccounts but no new token.
        for (String clientPkg : clientPkgs) {
            updateOpenToken(clientPkg);
        }
    }

    /**
     * 刷新所有CP用户信息
     */
    private void refreshCpAccounts() {
        String openId = mAccountManager.getOpenid();
        String token = mAccountManager.getvivoToken();
        String sk = mAccountManager.getSk();
        Collection<AccountInfo> cpAccounts = mCpAccounts.values();
        // Every client record, including those whose login has finished, gets the same openid,
        // token and sk.
        for (AccountInfo accountInfo : cpAccounts) {
            accountInfo.setOpenid(openId);
            accountInfo.setSk(sk);
            accountInfo.setVivoToken(token);
        }
    }

    /**
     * 初始化用户信息，存在表示已经登录
     */
    private void initAccount() {
        mVivoAccount = new AccountInfo();
        mVivoAccount.setOpenid(mAccountManager.getOpenid());
        mVivoAccount.setSk(mAccountManager.getSk());
        mVivoAccount.setVivoToken(mAccountManager.getvivoToken());
    }

    public String getOpenId() {
        return mAccountManager.getOpenid();
    }

    public String getToken() {
        return mAccountManager.getvivoToken();
    }

    /**
     * 刷新指定CP的open token
     *
     * @param clientPkg CP包名
     */
    public void updateOpenToken(String clientPkg) {
        // appId is null for a package never passed to login, so such a package logs and returns
        // without a request.
        String appId = mCpAppId.get(clientPkg);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientPkg)) {
            Logger.debug(TAG, "appId or clientPkg is null");
            return;
        }
        mTokenUpdater.refreshOpenToken(mAccountManager, appId, new OpenTokenCallback() {
            @Override
            public void onSuccess(String openId, String token) {
                Logger.info(TAG, "onSuccess, get open token success");
                // clientPkg is captured from the enclosing call. The record gets the partner
                // openid and open token, then the callback is told once and removed, so a later
                // result for this package reports nothing.
                AccountInfo cpAccount = mCpAccounts.get(clientPkg);
                LoginCallback cb = mCallbacks.get(clientPkg);
                if (cpAccount != null) {
                    cpAccount.setPartnerOpenid(openId);
                    cpAccount.setOpenToken(token);
                }
                if (cb != null) {
                    cb.onLoginSuccess(openId, token);
                    mCallbacks.remove(clientPkg);
                }
            }

            @Override
            public void onFailure(int stat, String msg) {
                Logger.debug(TAG, "onFailure, get open token failure, code = "
                        + stat + ", msg = " + msg);
                LoginCallback cb = mCallbacks.get(clientPkg);
                if (cb != null) {
                    // Code 2 is what ApkTokenUpdater gives for an invalid token. The callback
                    // learns whether the installed account app is a low version and is kept for a
                    // later retry. Any other code reports failure 4 and drops the callback.
                    if (stat == 2) { // token失效情况
                        cb.onTokenInvalid(isLowVersionAccount(mAppContext));
                    } else {
                        cb.onLoginFailed(4);
                        mCallbacks.remove(clientPkg);
                    }
                }
            }
        });
    }

    /**
     * 是否是低版本账号
     */
    private boolean isLowVersionAccount(Context context) {
        boolean isLowVersion = false;
        String versionName = AppUtils.getVersionName(context, ACCOUNT_PKG_NAME);
        // For example, "1.5" and "2.0" count as low, while "2.0.1" and "3.0" do not; a null or
        // empty name counts as not low.
        if (!TextUtils.isEmpty(versionName) && (versionName.startsWith("1.") || versionName.equals("2.0"))) {
            isLowVersion = true;
        }
        return isLowVersion;
    }

}
