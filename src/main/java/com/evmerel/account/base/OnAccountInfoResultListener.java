package com.evmerel.account.base;

/**
 * The account info asked for with getAccountInfoForResult, as JSON.
 */
public interface OnAccountInfoResultListener {

    void onAccountInfoResult(String result);
}
