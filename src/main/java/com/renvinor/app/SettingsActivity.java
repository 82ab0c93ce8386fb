/*
 * Builds the settings screen in code: a fixed header with back and info buttons sits above a
 * scrolling column of rounded cards holding tappable rows and one switch. The cards are drawn from
 * the cached account record and from stored preferences, so fill() can be rerun at any time to
 * redraw them. It runs at creation, after a background account refresh and after a voice-speed
 * change. Rows open web pages, system settings screens or single-choice dialogs that write a
 * preference back. Logging out posts to the server off the main thread, clears the session and
 * returns to sign-in.
 */
package com.renvinor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** The Settings screen. */
public class SettingsActivity extends BaseActivity {
    /**
     * Column inside the scroll view that fill() empties and repopulates; it is created in
     * onCreate, so fill() cannot run before that.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout head = new FrameLayout(this);
        head.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        FrameLayout back = ui.iconButton("back", ui.ink, android.graphics.Color.TRANSPARENT, 46, 24);
        back.setOnClickListener(v -> finish());
        TextView title = ui.serif("Settings", 24, ui.ink); title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        FrameLayout info = ui.iconButton("info", ui.ink, android.graphics.Color.TRANSPARENT, 46, 24);
        info.setOnClickListener(v -> about());
        head.addView(back, new FrameLayout.LayoutParams(ui.dp(46), ui.dp(46), Gravity.START | Gravity.CENTER_VERTICAL));
        head.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        head.addView(info, new FrameLayout.LayoutParams(ui.dp(46), ui.dp(46), Gravity.END | Gravity.CENTER_VERTICAL));
        root.addView(head);

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(30));
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the height the header leaves, so the
        // header stays fixed while the cards scroll.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root); style(root);
        // Draws at once from whatever account data is cached, before the network refresh below
        // finishes.
        fill();
        // Refresh account details in the background, then redraw.
        new Thread(() -> {
            // fill() is posted to the UI thread because it touches views; if the refresh throws an
            // ApiError the screen keeps the cached version.
            try { Api.me(); runOnUiThread(this::fill); } catch (Api.ApiError ignored) {}
        }).start();
    }

    // Friendly labels for the stored values, so the rows show the current choice.
    private String name(String pref, String[] values, String[] labels, String fallback) {
        // Finds the stored value's index in values and returns the label at the same index, so
        // both arrays must share an order; an unknown stored value, such as "blue" for theme,
        // shows the first label, "System".
        String v = Api.prefs().getString(pref, fallback);
        for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return labels[i];
        return labels[0];
    }

    private void fill() {
        // Clearing first keeps repeated calls from stacking duplicate cards.
        content.removeAllViews();
        JSONObject me = Api.cachedMe();
        // Either object may be absent; then the title reads "Account" and no plan pill is added.
        JSONObject user = me.optJSONObject("user"), plan = me.optJSONObject("plan");

        // Account card.
        LinearLayout account = card();
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(ui.dp(18), ui.dp(16), ui.dp(14), ui.dp(16));
        TextView who = ui.text(user != null ? user.optString("email", "Account") : "Account", 17, ui.ink, Typeface.BOLD);
        who.setSingleLine(true); who.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (plan != null) {
            TextView pill = ui.text(plan.optString("name", ""), 14, ui.night ? 0xFF141413 : android.graphics.Color.WHITE, Typeface.BOLD);
            pill.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6));
            pill.setBackground(ui.round(ui.ink, 18, 0));
            head.addView(pill);
        }
        account.addView(head); content.addView(account);

        // Account group.
        LinearLayout acct = card();
        row(acct, "person", "Profile", null, v -> profile());
        row(acct, "card", "Billing", null, v -> openWeb("/account/billing"));
        row(acct, "drop", "Usage", null, v -> usage());
        content.addView(acct);

        // Capabilities, connectors and permissions.
        LinearLayout cap = card();
        row(cap, "tune", "Capabilities", null, v -> openWeb("/account/capabilities"));
        row(cap, "apps", "Connectors", null, v -> openWeb("/connectors"));
        row(cap, "phone", "Permissions", null, v -> startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))));
        content.addView(cap);

        // Preferences group.
        LinearLayout pref = card();
        // The row label comes from name() and the tap opens choose() with the same key, values and
        // default, so the two calls must stay in step.
        row(pref, "moon", "Color mode",
                name("theme", new String[]{"system", "light", "dark"},
                        new String[]{"System", "Light", "Dark"}, "system"),
                v -> choose("Color mode", "theme", new String[]{"system", "light", "dark"},
                        new String[]{"System", "Light", "Dark"}, "system"));
        // The dialog's first label is longer than the row's, so the row reads "Default" while the
        // dialog reads "Default (serif)".
        row(pref, "text", "Font style",
                name("font", new String[]{"default", "sans"}, new String[]{"Default", "Sans"}, "default"),
                v -> choose("Font style", "font", new String[]{"default", "sans"},
                        new String[]{"Default (serif)", "Sans"}, "default"));
        row(pref, "wave", "Voice", speedLabel(), v -> voice());
        content.addView(pref);

        // App group.
        LinearLayout app = card();
        // Stored under the "haptic" key.
        toggle(app, "vibrate", "Haptic feedback", "haptic");
        row(app, "bell", "Notifications", null, v -> startActivity(
                new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName())));
        row(app, "share", "Sharing", null, v -> openWeb("/account/privacy"));
        content.addView(app);

        LinearLayout out = card();
        // Uses the tinted overload so this row is drawn in ui.danger; signOut() only runs from the
        // dialog's positive button.
        row(out, "logout", "Log out", null, v -> new AlertDialog.Builder(this)
                .setTitle("Log out?").setMessage("Your chats stay on your account.")
                .setPositiveButton("Log out", (d, w) -> signOut())
                .setNegativeButton("Cancel", null).show(), ui.danger);
        content.addView(out);
    }

    private String speedLabel() {
        float s = Api.prefs().getFloat("voice_speed", 1f);
        // Buckets the stored speed: below 0.9 is Slow, above 1.4 Very fast, above 1.1 Fast,
        // anything else Normal, so the presets 0.75, 1.0, 1.25 and 1.5 map to Slow, Normal, Fast
        // and Very fast.
        return s < 0.9f ? "Slow" : s > 1.1f ? (s > 1.4f ? "Very fast" : "Fast") : "Normal";
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(ui.round(ui.raised, 22, ui.night ? 0 : ui.line));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Every card spans the full width and leaves a 14dp gap below it.
        p.bottomMargin = ui.dp(14); c.setLayoutParams(p);
        return c;
    }

    private void row(LinearLayout into, String icon, String title, String detail, View.OnClickListener go) {
        row(into, icon, title, detail, go, ui.ink);
    }

    private void row(LinearLayout into, String icon, String title, String detail,
                     View.OnClickListener go, int tint) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        // Rows without a detail line get 17dp instead of 13dp of vertical padding, making up for
        // the missing second line.
        r.setPadding(ui.dp(18), ui.dp(detail == null ? 17 : 13), ui.dp(16), ui.dp(detail == null ? 17 : 13));
        r.addView(ui.icon(icon, tint, 26));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(18), 0, 0, 0);
        text.addView(ui.text(title, 18, tint, Typeface.BOLD));
        if (detail != null) text.addView(ui.text(detail, 15.5f, ui.faint, Typeface.BOLD));
        r.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Every tap first calls ui.tick on the row view, then hands that same view to the caller's
        // listener.
        r.setOnClickListener(v -> { ui.tick(v); go.onClick(v); });
        into.addView(r);
    }

    private void toggle(LinearLayout into, String icon, String title, String pref) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(ui.dp(18), ui.dp(12), ui.dp(16), ui.dp(12));
        r.addView(ui.icon(icon, ui.ink, 26));
        TextView t = ui.text(title, 18, ui.ink, Typeface.BOLD); t.setPadding(ui.dp(18), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A missing preference reads as true, so the switch starts checked until the user turns it
        // off.
        Switch sw = new Switch(this); sw.setChecked(Api.prefs().getBoolean(pref, true));
        sw.setOnCheckedChangeListener((button, checked) -> {
            Api.prefs().edit().putBoolean(pref, checked).apply();
            // Only switching on triggers a haptic pulse, performed on the switch itself.
            if (checked) button.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        });
        r.addView(sw);
        into.addView(r);
    }

    private void choose(String title, String pref, String[] values, String[] labels, String def) {
        String cur = Api.prefs().getString(pref, def);
        int checked = 0;
        // Preselects the stored value's index, or 0 when nothing matches.
        for (int i = 0; i < values.length; i++) if (values[i].equals(cur)) checked = i;
        new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(labels, checked, (d, w) -> {
                    // Saves the choice, closes the dialog and recreates the activity, so the whole
                    // screen is rebuilt through onCreate rather than just refilled.
                    Api.prefs().edit().putString(pref, values[w]).apply(); d.dismiss(); recreate();
                }).show();
    }

    private void voice() {
        String[] names = {"Slow", "Normal", "Fast", "Very fast"};
        float[] vals = {0.75f, 1.0f, 1.25f, 1.5f};
        float cur = Api.prefs().getFloat("voice_speed", 1f);
        int checked = 1;
        // Accepts a stored speed within 0.05 of a preset; for example 1.25 selects Fast at index
        // 2, and an unmatched value leaves Normal checked.
        for (int i = 0; i < vals.length; i++) if (Math.abs(vals[i] - cur) < 0.05f) checked = i;
        new AlertDialog.Builder(this).setTitle("Voice speed (read aloud)").setSingleChoiceItems(names, checked, (d, w) -> {
            // Only the row label changes, so fill() redraws the cards without recreating the
            // activity.
            Api.prefs().edit().putFloat("voice_speed", vals[w]).apply(); d.dismiss(); fill();
        }).setNeutralButton("Phone voice settings", (d, w) -> {
            // Tries the text-to-speech settings screen first and opens the general settings screen
            // if launching it throws.
            try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
            catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        }).show();
    }

    private void profile() {
        JSONObject u = Api.cachedMe().optJSONObject("user"), plan = Api.cachedMe().optJSONObject("plan");
        // With no user but a plan, the message begins with two newlines, which trim() strips
        // below.
        String message = (u == null ? "" : u.optString("name") + "\n" + u.optString("email"))
                + (plan != null ? "\n\nPlan: " + plan.optString("name") : "");
        new AlertDialog.Builder(this).setTitle("Profile").setMessage(message.trim())
                .setPositiveButton("Edit on website", (d, w) -> openWeb("/account/profile"))
                .setNegativeButton("Close", null).show();
    }

    private void usage() {
        JSONObject credits = Api.cachedMe().optJSONObject("credits");
        String message;
        // isNull is true both for a missing limit and a JSON null, and either reads as an
        // unlimited allowance.
        if (credits == null || credits.isNull("limit")) {
            message = "Your allowance is not limited.";
        } else {
            // The 0-to-1 fraction becomes a whole percentage; for example 0.734 gives round(73.4)
            // = 73.
            long percent = Math.round(credits.optDouble("fraction", 0) * 100);
            message = "You have used " + percent + "% of your allowance for this period.";
            JSONObject tokens = credits.optJSONObject("tokens");
            if (tokens != null) message += "\n\nTokens this period:\n"
                    + "Input " + String.format(Locale.getDefault(), "%,d", tokens.optLong("input"))
                    + " \u00b7 cache read " + String.format(Locale.getDefault(), "%,d", tokens.optLong("cache_read"))
                    + " \u00b7 cache write " + String.format(Locale.getDefault(), "%,d", tokens.optLong("cache_write"))
                    + " \u00b7 output " + String.format(Locale.getDefault(), "%,d", tokens.optLong("output")) + ".";
            // The notice covers 70 to 99 percent only; at 100 just the percentage shows, plus the
            // used-up line if "over" is set.
            if (percent >= 70 && percent < 100) message += "\n\nUsage notice: you have used at least 70% of this period\u2019s credits. The same balance is shared with web and desktop.";
            if (!credits.isNull("period_ends")) message += "\nIt renews or ends on "
                    + credits.optString("period_ends").replace('T', ' ').replaceAll("\\+00:00$", " UTC") + ".";
            if (credits.optBoolean("over")) message += "\n\nThe allowance is used up.";
        }
        new AlertDialog.Builder(this).setTitle("Usage").setMessage(message)
                .setPositiveButton("All limits on website", (d, w) -> openWeb("/account/usage"))
                .setNegativeButton("Close", null).show();
    }

    private void about() {
        // Only the first three items have actions; tapping the last simply closes the list.
        String[] items = {"Consumer Terms", "Privacy Policy", "Help & Support", "Version 3.1"};
        new AlertDialog.Builder(this).setItems(items, (d, w) -> {
            if (w == 0) openWeb("/terms");
            else if (w == 1) openWeb("/privacy");
            else if (w == 2) openWeb("/support");
        }).show();
    }

    private void signOut() {
        Context ctx = getApplicationContext();
        new Thread(() -> {
            // An ApiError from the server logout is ignored, so the stored session is cleared even
            // when that request fails.
            try { Api.authed("POST", "/api/desktop/v1/logout", null); } catch (Api.ApiError ignored) {}
            Api.clearSession(ctx);
            runOnUiThread(() -> {
                // CLEAR_TOP brings an existing sign-in instance to the front and closes the
                // activities above it.
                startActivity(new Intent(this, SignInActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            });
        }).start();
    }
}
