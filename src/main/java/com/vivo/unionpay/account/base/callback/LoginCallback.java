package com.vivo.unionpay.account.base.callback;

/**
 * The steps and the end of one sign-in through the account app.
 */
public interface LoginCallback {

    void onStartLogin();

    void onToVivoAccount();

    void onLoginSuccess(String openId, String token);

    /**
     * @param lowVersion the account app is of a version that cannot renew the token itself
     */
    void onTokenInvalid(boolean lowVersion);

    void onLoginFailed(int code);
}
