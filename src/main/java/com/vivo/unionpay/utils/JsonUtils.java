package com.vivo.unionpay.utils;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * An empty string when the key is absent.
     */
    public static String getString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    /**
     * 0 when the key is absent or not a number.
     */
    public static int getInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }
}
