package com.vivo.unionpay.utils;

import android.net.Uri;

import java.util.Map;

public class UrlUtils {

    /**
     * Appends the params, URL-encoded, after a "?" or, when the URL has a query already, a "&".
     */
    public static String appendParams(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator).append(Uri.encode(param.getKey()))
                    .append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return builder.toString();
    }
}
