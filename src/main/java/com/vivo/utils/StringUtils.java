package com.vivo.utils;

import java.util.regex.Pattern;

public class StringUtils {

    /** A token, password, key or sk name, then = or : and its value, in a query or in JSON. */
    private static final Pattern SECRET = Pattern.compile(
            "((?:token|pwd|password|key|sk)\"?\\s*[=:]\\s*\"?)[^\"&,}\\s]+", Pattern.CASE_INSENSITIVE);

    /**
     * The text of a URL, query or JSON answer with its token, password and key values masked, for
     * the log.
     */
    public static String processUrl(Object text) {
        return text == null ? null : SECRET.matcher(text.toString()).replaceAll("$1***");
    }
}
