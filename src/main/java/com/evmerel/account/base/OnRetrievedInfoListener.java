package com.evmerel.account.base;

/**
 * The account's password-retrieval info, as JSON.
 */
public interface OnRetrievedInfoListener {

    void onRetrievedInfoResult(String result);
}
