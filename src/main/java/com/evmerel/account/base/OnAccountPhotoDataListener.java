package com.evmerel.account.base;

/**
 * The address of the account's photo, or why it could not be had.
 */
public interface OnAccountPhotoDataListener {

    void onPhotoLoad(int stat, String url);

    void onPhotoError(String msg);
}
