package com.vivo.md5;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Wave {

    /**
     * The signature of the params in their order: the Base64 of the SHA-256 of the params joined
     * with "&", URL-encoded for a form.
     */
    public static String getM2ForPost(Context context, ArrayList<String> params) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(TextUtils.join("&", params).getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.encodeToString(digest, Base64.NO_WRAP), "utf-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
