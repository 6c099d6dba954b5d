package com.evmerel.account.base;

import android.graphics.Bitmap;

/**
 * The answer to HttpConnect.connect: connStatus 300 with the answer, or 202 when the call failed.
 */
public interface HttpResponed {

    void respond(HttpConnect connect, Object ref, int connStatus, String result);

    void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result);
}
