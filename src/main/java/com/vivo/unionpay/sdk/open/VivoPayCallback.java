package com.vivo.unionpay.sdk.open;

/**
 * The game's pay result.
 */
public interface VivoPayCallback {

    /**
     * @param result 0 paid, 1 failed, 2 cancelled
     */
    void onVivoPayResult(int result);
}
