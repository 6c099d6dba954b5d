package com.evmerel.account.base;

import android.content.Context;
import android.net.Uri;

import com.vivo.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the account server, made on the calling thread.
 */
public class HttpConnect {

    /** connect's method that sends the params in the query; any other sends them as a form. */
    public static final int METHOD_GET = 2;

    private static final int TIMEOUT_MS = 15000;

    private final String userAgent;
    private final Map<String, String> headers;
    private HttpURLConnection connection;

    /**
     * @param userAgent the User-Agent to send, or null for the default
     * @param headers   further request headers, or null
     */
    public HttpConnect(Context context, String userAgent, Map<String, String> headers) {
        this.userAgent = userAgent;
        this.headers = headers;
    }

    /**
     * Sends the params, with the device facts, to the path on the host (null: DomainHelper's
     * server), then answers responed with 300 and the body when the server answered 200, or with
     * 202 and the reason when it did not. Params without a value are left out.
     *
     * @param type the form of the answer; 1, text, is the one there is
     * @param ref  handed back to responed
     */
    public void connect(String url, String host, Map<String, String> params, int method, int type,
                        Object ref, HttpResponed responed) {
        Map<String, String> all = new HashMap<String, String>(DeviceInfo.getInfo());
        all.putAll(params);
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, String> param : all.entrySet()) {
            if (param.getValue() != null) {
                query.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        String body = query.build().getEncodedQuery();
        String address = (host != null ? host : DomainHelper.getInstance().getServer()) + url;
        int connStatus = 202;
        String result;
        try {
            connection = (HttpURLConnection) new URL(method == METHOD_GET ? address + "?" + body : address)
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method != METHOD_GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = read(connection.getInputStream());
                connStatus = 300;
            } else {
                result = "HTTP " + code;
            }
        } catch (IOException e) {
            result = String.valueOf(e);
        }
        responed.respond(this, ref, connStatus, result);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
