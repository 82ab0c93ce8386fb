/*
 * The server client and the stored session. Every call is JSON in and out over HttpURLConnection;
 * all but the token exchange carry the stored access token as a Bearer header. A non-2xx answer
 * or no answer at all becomes an ApiError whose message is shown to the user as it is. The shared
 * preferences hold the tokens, the cached account record and the user's settings.
 */
package com.renvinor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    /** The server; the renvinor.server system property points it elsewhere, e.g. at this machine. */
    static final String BASE = System.getProperty("renvinor.server", "https://renvinor.example");

    private static SharedPreferences prefs;

    /** A failed call; its message is meant for the user. */
    static final class ApiError extends Exception {
        ApiError(String message) { super(message); }
    }

    private Api() {}

    static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("renvinor", Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs() { return prefs; }

    static boolean signedIn() { return !prefs.getString("access_token", "").isEmpty(); }

    static void saveTokens(JSONObject tokens) {
        prefs.edit().putString("access_token", tokens.optString("access_token"))
                .putString("refresh_token", tokens.optString("refresh_token")).apply();
    }

    /** Drops the tokens and the cached account; the user's settings stay. */
    static void clearSession(Context context) {
        init(context);
        prefs.edit().remove("access_token").remove("refresh_token").remove("me").apply();
    }

    static JSONObject authed(String method, String path, JSONObject body) throws ApiError {
        return send(method, path, body, prefs.getString("access_token", ""));
    }

    /** Fetches the account record and caches it for cachedMe(). */
    static JSONObject me() throws ApiError {
        JSONObject me = authed("GET", "/api/desktop/v1/m/me", null);
        prefs.edit().putString("me", me.toString()).apply();
        return me;
    }

    static JSONObject cachedMe() {
        try { return new JSONObject(prefs.getString("me", "{}")); } catch (JSONException e) { return new JSONObject(); }
    }

    /** token is null for the token exchange, which sends no Authorization header. */
    static JSONObject send(String method, String path, JSONObject body, String token) throws ApiError {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15_000); c.setReadTimeout(60_000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (in != null) try (InputStream s = in) { s.transferTo(raw); }
            String text = raw.toString("UTF-8").trim();
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code / 100 != 2) throw new ApiError(answer.optString("error", "The server answered " + code + "."));
            return answer;
        } catch (IOException e) {
            throw new ApiError("Could not reach the server. Check your connection and try again.");
        } catch (JSONException e) {
            throw new ApiError("The server sent an answer this app cannot read.");
        }
    }
}
