package com.evmerel.account.base;

/**
 * The account app's notice that the account changed, as JSON: stat, msg, fromcontext.
 */
public interface OnAccountsChangeListener {

    void onAccountsChanged(String result);
}
