package com.evmerel.account;

import com.evmerel.account.base.Contants;
import com.evmerel.account.base.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account server, which can't be had here: a JDK HTTP server on 127.0.0.1 at a
 * free port. It answers each Contants path that the account client calls from a small user table
 * that a run fills with {@link #addUser}: an unknown token gets stat 441, a wrong password or a
 * missing user stat 400.
 */
public class AccountServer {

    /** One row of the user table. */
    public static class User {
        public final String name;
        public final String password;
        public final String uuid = UUID.randomUUID().toString();
        public final String openid = UUID.randomUUID().toString();
        public final String vivotoken = UUID.randomUUID().toString();
        public final String authtoken = UUID.randomUUID().toString();
        public final String sk = UUID.randomUUID().toString();
        public String email = "";
        public String phonenum = "";
        public String avatarUrl;

        /** A user of the table once {@link #addUser} made it, else one the server doesn't know. */
        public User(String name, String password) {
            this.name = name;
            this.password = password;
        }

        /** The user's open id for one app. */
        public String partnerOpenid(String appId) {
            return MD5.encode32(openid + "|" + appId);
        }

        public String openToken(String appId) {
            return MD5.encode32(vivotoken + "|" + appId);
        }
    }

    private final HttpServer server;
    private final List<User> users = new CopyOnWriteArrayList<User>();

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject answer;
            try {
                answer = answer(exchange.getRequestURI().getPath(), params(exchange));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    /** What DomainHelper's setting is to hold. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public User addUser(String name, String password) {
        User user = new User(name, password);
        users.add(user);
        return user;
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        if (Contants.ACCOUNT_GETTOKEN_URL_EXPORT.equals(path)) {
            User user = find("1".equals(p.get("isAuthToken")) ? "authtoken" : "vivotoken", p.get("token"));
            if (user == null) {
                return stat(441, "token invalid");
            }
            String appId = p.get("appId");
            return stat(200, null).put("data", new JSONObject()
                    .put("partnerOpenid", user.partnerOpenid(appId)).put("openToken", user.openToken(appId)));
        }
        if (Contants.ACCOUNT_GETTOKEN_URL.equals(path) || Contants.ACCOUNT_GETTOKEN_URL_ORGINAL.equals(path)) {
            User user = p.containsKey("access_token") ? find("authtoken", p.get("access_token"))
                    : find("vivotoken", p.get("vivotoken"));
            if (user == null) {
                return stat(441, "token invalid");
            }
            return stat(200, null).put("name", user.name).put("email", user.email).put("phonenum", user.phonenum)
                    .put("openid", user.openid).put("sk", user.sk).put("opentoken", user.openToken(p.get("appId")));
        }
        User user = find("uuid", p.get("uuid"));
        if (Contants.ACCOUNT_VARIFYASSWORD_URL.equals(path)) {
            if (user == null || !user.password.equals(p.get("pwd"))) {
                return stat(400, "wrong password");
            }
            return stat(200, null).put("authtoken", user.authtoken);
        }
        if (Contants.ACCOUNT_GET_ACCOUNT_INFO_URL.equals(path)) {
            if (user == null || (p.containsKey("pwd") && !MD5.encode32(user.password).equals(p.get("pwd")))) {
                return stat(400, "no such user");
            }
            return stat(200, null).put("question", "").put("email", user.email)
                    .put("upemail", user.email.isEmpty() ? "0" : "1");
        }
        if (Contants.ACCOUNT_CHECK_AVATAR_EXIST_URL.equals(path)) {
            if (user == null || user.avatarUrl == null) {
                return stat(400, "no photo");
            }
            return stat(200, null).put("avatarURL", user.avatarUrl);
        }
        return null;
    }

    private User find(String field, String value) {
        for (User user : users) {
            String own = "uuid".equals(field) ? user.uuid : "authtoken".equals(field) ? user.authtoken : user.vivotoken;
            if (own.equals(value)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject stat(int stat, String msg) throws JSONException {
        JSONObject answer = new JSONObject().put("stat", stat);
        return msg == null ? answer : answer.put("msg", msg);
    }

    /** The params of the query and of a form body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + body;
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
