/*
 * STAND-IN SERVER, not the real service: a small in-memory HTTP server on 127.0.0.1 that answers
 * the app's server contract (../shared/design.md) for runs and tests on this machine.
 * - Sign-in stand-in: /desktop/authorize signs the one seeded account in at once and redirects
 *   with a code; /token checks the PKCE verifier and the redirect_uri and takes each code once.
 * - Assistant stand-in: a plain stand-in for the model; each reply restates the user's text in
 *   Markdown, computed from it.
 * The account and the collections come from the seed file; the credits' token counts are counted
 * from the words in the chats.
 * Usage: StubServer [port, 0 for a free one; default 8787] [seed file; default stubs/seed.json]
 */
package com.renvinor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final String V1 = "/api/desktop/v1";

    /** An answer with an error status and a message for the user. */
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final JSONObject seed;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Sign-in code to its {code_challenge, redirect_uri}. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /** Whole chats, newest first. */
    private final List<JSONObject> chats = new ArrayList<>();
    private long cacheRead;
    private int lastId;

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Stand-in server at " + server.url());
    }

    public static StubServer start(int port, String seedFile) throws Exception {
        return new StubServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
    }

    private StubServer(int port, JSONObject seed) throws IOException {
        this.seed = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    private synchronized void handle(HttpExchange x) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = route(x).toString();
            if (x.getResponseHeaders().containsKey("Location")) status = 302;
        } catch (Fail f) {
            status = f.status;
            answer = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        byte[] raw = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, raw.length);
        try (OutputStream out = x.getResponseBody()) { out.write(raw); }
    }

    private JSONObject route(HttpExchange x) throws Exception {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
        Map<String, String> query = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }

        if (path.equals("/desktop/authorize")) {
            String code = token();
            codes.put(code, new String[]{query.get("code_challenge"), query.get("redirect_uri")});
            x.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                    + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8"));
            return new JSONObject();
        }
        if (path.equals(V1 + "/token")) {
            String[] kept = codes.remove(body.optString("code"));
            if (kept == null || !"authorization_code".equals(body.optString("grant_type")))
                throw new Fail(400, "That sign-in code is not valid. Sign in again.");
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII)));
            if (!challenge.equals(kept[0]) || !body.optString("redirect_uri").equals(kept[1]))
                throw new Fail(400, "The sign-in could not be verified. Sign in again.");
            String access = token();
            tokens.add(access);
            return new JSONObject().put("access_token", access).put("refresh_token", token());
        }

        String auth = x.getRequestHeaders().getFirst("Authorization");
        String bearer = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        if (!tokens.contains(bearer)) throw new Fail(401, "Your session has ended. Sign in again.");
        String call = path.startsWith(V1 + "/m/") ? path.substring(V1.length() + 3) : path;

        if (path.equals(V1 + "/logout")) { tokens.remove(bearer); return new JSONObject(); }
        if (call.equals("me")) return account();
        if (call.equals("status") || call.equals("search")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (JSONObject chat : chats) if (call.equals("status") || holds(chat, q)) found.put(summary(chat));
            return new JSONObject().put("chats", found);
        }
        if (call.equals("projects") || call.equals("artifacts") || call.equals("tasks"))
            return new JSONObject().put("items", seed.optJSONArray(call));
        if (call.equals("send") && method.equals("POST")) return send(body);
        if (call.startsWith("chats/")) {
            JSONObject chat = find(call.substring(6));
            if (method.equals("DELETE")) { chats.remove(chat); return new JSONObject(); }
            if (method.equals("POST")) {
                if (body.has("pinned")) chat.put("pinned", body.getBoolean("pinned"));
                if (body.has("title")) chat.put("title", body.getString("title"));
            }
            return chat;
        }
        throw new Fail(404, "Not found.");
    }

    private String token() {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private JSONObject find(String id) throws Fail {
        for (JSONObject chat : chats) if (chat.optString("id").equals(id)) return chat;
        throw new Fail(404, "That chat no longer exists.");
    }

    private static JSONObject summary(JSONObject chat) throws Exception {
        return new JSONObject().put("id", chat.get("id")).put("title", chat.get("title")).put("pinned", chat.get("pinned"));
    }

    /** True when the chat's title or one of its messages holds q, in any case. */
    private static boolean holds(JSONObject chat, String q) throws Exception {
        StringBuilder all = new StringBuilder(chat.getString("title"));
        JSONArray messages = chat.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) all.append('\n').append(messages.getJSONObject(i).getString("text"));
        return all.toString().toLowerCase(Locale.ROOT).contains(q);
    }

    private static int words(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    private JSONObject send(JSONObject body) throws Exception {
        String text = body.optString("text").trim();
        if (text.isEmpty()) throw new Fail(400, "Write a message first.");
        JSONObject chat;
        if (body.isNull("chat_id")) {
            String line = text.split("\n")[0];
            chat = new JSONObject().put("id", "c" + ++lastId).put("title", line.length() > 40 ? line.substring(0, 40) : line)
                    .put("pinned", false).put("messages", new JSONArray());
        } else {
            chat = find(body.getString("chat_id"));
            chats.remove(chat);
        }
        JSONArray messages = chat.getJSONArray("messages");
        // Each send reads the chat so far from the cache.
        for (int i = 0; i < messages.length(); i++) cacheRead += words(messages.getJSONObject(i).getString("text"));
        String[] w = text.split("\\s+");
        String reply = "**You wrote " + w.length + (w.length == 1 ? " word" : " words") + ".** Here it is again:\n\n> "
                + text.replace("\n", "\n> ") + "\n\n- First word: `" + w[0] + "`\n- Last word: `" + w[w.length - 1] + "`";
        messages.put(new JSONObject().put("role", "user").put("text", text))
                .put(new JSONObject().put("role", "assistant").put("text", reply));
        chats.add(0, chat);
        return chat;
    }

    /** The seeded account with its credits counted from the chats: one word is one token. */
    private JSONObject account() throws Exception {
        JSONObject me = new JSONObject(seed.getJSONObject("account").toString());
        JSONObject credits = me.getJSONObject("credits");
        long input = 0, output = 0;
        for (JSONObject chat : chats) {
            JSONArray messages = chat.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.getString("role").equals("user")) input += words(m.getString("text"));
                else output += words(m.getString("text"));
            }
        }
        credits.put("tokens", new JSONObject().put("input", input).put("cache_read", cacheRead)
                .put("cache_write", input + output).put("output", output));
        if (!credits.isNull("limit")) {
            double fraction = (double) (input + output + cacheRead) / credits.getLong("limit");
            credits.put("fraction", Math.min(1, fraction)).put("over", fraction >= 1);
        }
        return me;
    }
}
