package com.evmerel.account.base;

import android.accounts.Account;

/**
 * Called with the system's accounts each time they change.
 */
public interface OnBBKAccountsUpdateListener {

    void onAccountsUpdated(Account[] accounts);
}
