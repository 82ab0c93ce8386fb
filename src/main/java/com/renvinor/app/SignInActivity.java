/*
 * Runs a browser-based OAuth sign-in with PKCE and moves to the chat screen once tokens are saved.
 * A tap creates a random verifier, its SHA-256 challenge and a state value, stores them with a
 * timestamp, and opens the authorize page. The callback arrives through onCreate or onNewIntent,
 * where handle() checks the state and age, clears the stored pair and exchanges the code on a
 * background thread. onResume skips the whole flow when a session exists.
 */
package com.renvinor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Sign-in through the phone's browser with PKCE. The browser returns to the app through the
 * renvinor:// callback, and the code is exchanged for tokens together with its verifier.
 */
public class SignInActivity extends BaseActivity {
    /**
     * Sent in both the authorize URL and the token request; the two must match exactly.
     */
    static final String REDIRECT = "renvinor://auth/callback";
    private TextView status, button;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); root.setBackgroundColor(ui.paper);
        root.setPadding(ui.dp(32), ui.dp(32), ui.dp(32), ui.dp(32));

        TextView mark = ui.text("\u2726", 44, ui.accent, Typeface.NORMAL); mark.setGravity(Gravity.CENTER);
        TextView title = ui.serif("Renvinor", 34, ui.ink); title.setGravity(Gravity.CENTER);
        TextView lede = ui.text("Your AI assistant, now as a real app.\nSign in to continue your chats.",
                16, ui.muted, Typeface.NORMAL); lede.setGravity(Gravity.CENTER); lede.setPadding(0, ui.dp(10), 0, ui.dp(32));

        button = ui.pill("Sign in with Renvinor", true);
        button.setOnClickListener(v -> begin());
        status = ui.text("", 14, ui.muted, Typeface.NORMAL); status.setGravity(Gravity.CENTER);
        status.setPadding(0, ui.dp(18), 0, 0);
        TextView note = ui.text("The sign-in page opens in your browser. Your password never goes through this app.",
                12.5f, ui.faint, Typeface.NORMAL); note.setGravity(Gravity.CENTER); note.setPadding(0, ui.dp(28), 0, 0);

        LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        root.addView(mark, fullWidth); root.addView(title, fullWidth); root.addView(lede, fullWidth);
        root.addView(button, fullWidth); root.addView(status, fullWidth); root.addView(note, fullWidth);
        setContentView(root); style(root);
        handle(getIntent());
    }

    /**
     * Stores the new intent so getIntent() reflects the callback, then processes it as onCreate
     * does on a cold start.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handle(i); }

    /** Goes straight to the chats when a session is already stored. */
    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including first start, so a stored session bypasses
        // the button.
        if (Api.signedIn()) openChats();
    }

    private void openChats() {
        startActivity(new Intent(this, ChatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private static String b64(byte[] raw) {
        // URL-safe alphabet without padding or line breaks: 48 random bytes become 64 characters,
        // and a 32-byte digest becomes 43.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; } }

    private void begin() {
        try {
            SecureRandom rng = new SecureRandom();
            byte[] verifierBytes = new byte[48]; rng.nextBytes(verifierBytes); String verifier = b64(verifierBytes);
            String challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            byte[] stateBytes = new byte[18]; rng.nextBytes(stateBytes); String state = b64(stateBytes);
            // Must be stored before the browser opens, since handle() reads them back when the
            // callback arrives, possibly in a new instance.
            Api.prefs().edit().putString("pkce_verifier", verifier).putString("pkce_state", state)
                    .putLong("pkce_time", System.currentTimeMillis()).apply();

            String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            // State and challenge need no encoding because URL-safe Base64 is already query-safe;
            // the other values go through enc().
            String url = "https://signin.example/desktop/authorize"
                    + "?client_id=renvinor-desktop"
                    + "&redirect_uri=" + enc(REDIRECT)
                    + "&state=" + state
                    + "&code_challenge=" + challenge
                    + "&code_challenge_method=S256"
                    + "&device_name=" + enc("Android: " + device)
                    + "&platform=android"
                    + "&app_version=" + enc("3.1");

            status.setText("Finish signing in in your browser, then you come back here.");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            status.setText("No browser found on this phone.");
        } catch (Exception e) {
            status.setText("Sign-in did not start. Try again.");
        }
    }

    private void handle(Intent intent) {
        Uri u = intent == null ? null : intent.getData();
        if (u == null || !"renvinor".equals(u.getScheme())) return;
        // Clear the data so the same callback is not handled twice.
        intent.setData(null);

        String code = u.getQueryParameter("code");
        String state = u.getQueryParameter("state");
        String saved = Api.prefs().getString("pkce_state", "");
        String verifier = Api.prefs().getString("pkce_verifier", "");
        // A callback counts as fresh for 10 × 60,000 = 600,000 ms after begin(); a missing
        // timestamp reads as 0 and is never fresh.
        boolean fresh = System.currentTimeMillis() - Api.prefs().getLong("pkce_time", 0) < 10 * 60_000;
        String oauthError = u.getQueryParameter("error");

        if (oauthError != null || code == null || code.isEmpty()) {
            status.setText("Sign-in was cancelled."); return;
        }
        // A missing returned state fails the equals check as well.
        if (saved.isEmpty() || verifier.isEmpty() || !saved.equals(state) || !fresh) {
            status.setText("That sign-in link has expired. Tap Sign in again."); return;
        }
        // Removing the pair before the exchange makes a repeated callback fail the check above.
        Api.prefs().edit().remove("pkce_state").remove("pkce_verifier").apply();

        status.setText("Finishing sign-in\u2026"); button.setEnabled(false);
        new Thread(() -> {
            String fail = null;
            try {
                Api.saveTokens(Api.send("POST", "/api/desktop/v1/token", new JSONObject()
                        .put("grant_type", "authorization_code")
                        .put("code", code)
                        .put("code_verifier", verifier)
                        .put("redirect_uri", REDIRECT), null));
            } catch (Api.ApiError e) { fail = e.getMessage(); }
            catch (Exception e) { fail = "Sign-in did not work. Try again."; }
            final String failure = fail;
            runOnUiThread(() -> {
                if (failure == null) openChats();
                else { button.setEnabled(true); status.setText(failure); }
            });
        }, "sign-in").start();
    }
}
