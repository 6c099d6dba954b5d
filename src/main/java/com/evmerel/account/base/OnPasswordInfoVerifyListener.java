package com.evmerel.account.base;

/**
 * The result of a password check or of the verify page, as JSON.
 */
public interface OnPasswordInfoVerifyListener {

    void onPasswordInfoVerifyResult(String result);
}
