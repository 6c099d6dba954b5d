/*
 * Each public report method builds a parameter map and hands it to report(), which logs the event
 * id and the map's toString() at info level under one tag.
 */
package com.vivo.unionpay.sdk.track;

import android.content.Context;

import com.vivo.unionpay.utils.Logger;

import java.util.Collections;
import java.util.Map;

/**
 * Usage events. Each report is one event line in the log, which stands in for the analytics
 * service.
 */
public class TrackUtils {

    private static final String TAG = "TrackUtils";

    public static void reportNormal(Context context, String eventId) {
        report(eventId, Collections.<String, String>emptyMap());
    }

    public static void reportClick(Context context, String eventId, boolean click) {
        report(eventId, Collections.singletonMap("click", String.valueOf(click)));
    }

    public static void reportNormalWithParams(Context context, String eventId, Map<String, String> params) {
        // The caller's map is logged as given, so a null map prints as "null".
        report(eventId, params);
    }

    public static void reportLoginResult(Context context, String eventId, int result) {
        report(eventId, Collections.singletonMap("result", String.valueOf(result)));
    }

    private static void report(String eventId, Map<String, String> params) {
        // A login result of 0 for event e1 logs "event e1 {result=0}", and a plain report logs
        // "event e1 {}".
        Logger.i(TAG, "event " + eventId + " " + params);
    }
}
