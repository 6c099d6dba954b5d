/*
 * Outcome of one open-token request: success values, or a failure code and message.
 */
package com.vivo.unionpay.account.base.callback;

public interface OpenTokenCallback {

    void onSuccess(String openId, String token);

    void onFailure(int stat, String msg);
}
