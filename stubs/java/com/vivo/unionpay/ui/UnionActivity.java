package com.vivo.unionpay.ui;

import android.app.Activity;

/**
 * Stand-in for the payment app's main activity, which can't be had here: the payment app's
 * stand-in (com.vivo.unionpay.aidl.CommandService) signs players in from it.
 */
public class UnionActivity extends Activity {
}
