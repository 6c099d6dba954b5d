package com.evmerel.account.base;

/**
 * The open token answer, as JSON.
 */
public interface OnOpentokenResultListener {

    void onOpentokenResult(String result);
}
