package com.evmerel.account.base;

/**
 * The account info that came through the account app's service, as JSON.
 */
public interface OnAccountInfoRemouteResultListener {

    void onAccountInfoResult(String result);
}
