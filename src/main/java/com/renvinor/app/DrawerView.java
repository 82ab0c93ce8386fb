/*
 * Builds the app's side drawer in code and keeps its chat list current. The constructor lays out a
 * brand row with a search toggle, a hidden search field, three links to CollectionActivity, a
 * divider, and a scrolling chat list above an avatar and New chat footer. setData stores the
 * latest chat array and redraws it. Typing in the search field goes through runSearch, which
 * filters that array by title at once and, after a 350 ms pause, asks the server and replaces the
 * list if the query is unchanged. Chat taps and New chat go to Host, and setOpen picks the row
 * highlighted on the next render.
 */
package com.renvinor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Drawer sidebar: brand, search, Projects/Artifacts/Scheduled,
 *  recents, user row + New chat footer. */
final class DrawerView extends LinearLayout {

    /**
     * Callbacks to the screen holding the drawer; openChat receives the id string of the tapped
     * chat row.
     */
    interface Host {
        void openChat(String id);

        void newChat();

        void closeDrawer();
    }

    private final BaseActivity activity;

    private final Ui ui;

    private final Host host;

    private final LinearLayout list;

    private final EditText search;

    private final TextView avatar;

    /**
     * Last chat array given to setData, never null; runSearch filters it locally and an empty
     * query redraws it in full.
     */
    private JSONArray chats = new JSONArray();

    /**
     * Id of the highlighted chat; setOpen stores null as an empty string so the equals check in
     * row never meets null.
     */
    private String openId = "";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last scheduled server search, kept so a newer keystroke can cancel it before its 350 ms
     * delay ends.
     */
    private Runnable pendingSearch;

    DrawerView(final BaseActivity activity, Ui ui, Host host) {
        super(activity);

        this.activity = activity;

        this.ui = ui;

        this.host = host;

        setOrientation(VERTICAL);

        setBackgroundColor(ui.drawer);

        // A clickable view consumes touches, so taps on blank drawer areas stop here instead of
        // reaching the views underneath.
        setClickable(true);

        LinearLayout top = new LinearLayout(activity);

        top.setGravity(Gravity.CENTER_VERTICAL);

        top.setPadding(ui.dp(22), ui.dp(18), ui.dp(10), ui.dp(6));

        TextView brand = ui.serif("Renvinor", 30, ui.ink);

        FrameLayout searchButton = ui.iconButton("search", ui.ink, Color.TRANSPARENT, 44, 24);

        top.addView(brand, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        top.addView(searchButton);

        addView(top);

        search = new EditText(activity);

        search.setHint("Search chats");

        search.setHintTextColor(ui.faint);

        search.setTextColor(ui.ink);

        search.setTextSize(15.5f);

        search.setSingleLine(true);

        search.setBackground(ui.round(ui.raised, 22, ui.line));

        search.setPadding(ui.dp(16), ui.dp(9), ui.dp(16), ui.dp(9));

        // Starts hidden; the search button toggles it and shows the keyboard when opening.
        search.setVisibility(View.GONE);

        LayoutParams searchParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        searchParams.setMargins(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(6));

        addView(search, searchParams);

        searchButton.setOnClickListener(view -> {

            boolean open = search.getVisibility() != View.VISIBLE;

            search.setVisibility(open ? View.VISIBLE : View.GONE);

            if (open) {

                search.requestFocus();

                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(search, 0);

            } else {

                // Clearing the text fires afterTextChanged with an empty query, which restores the
                // full list with its pinned section.
                search.setText("");
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No-op.
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Trimmed, so a query of only spaces counts as empty and shows the full list.
                runSearch(s.toString().trim());
            }
        });

        addView(nav("folder", "Projects", "projects"));

        addView(nav("widgets", "Artifacts", "artifacts"));

        addView(nav("clock", "Scheduled", "tasks"));

        View rule = new View(activity);

        rule.setBackgroundColor(ui.line);

        LayoutParams ruleParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);

        ruleParams.setMargins(ui.dp(22), ui.dp(8), ui.dp(22), ui.dp(4));

        addView(rule, ruleParams);

        ScrollView scroller = new ScrollView(activity);

        list = new LinearLayout(activity);

        list.setOrientation(VERTICAL);

        list.setPadding(0, 0, 0, ui.dp(90));

        scroller.addView(list);

        // Height 0 with weight 1 gives the chat list the space left between the nav rows and the
        // footer, so the footer stays at the bottom.
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(activity);

        bottom.setGravity(Gravity.CENTER_VERTICAL);

        bottom.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(14));

        avatar = ui.text("", 15, Color.WHITE, Typeface.BOLD);

        avatar.setGravity(Gravity.CENTER);

        avatar.setBackground(ui.round(0xff8a7be6, 24, 0));

        // The avatar is also the way into settings.
        avatar.setOnClickListener(view -> activity.startActivity(new Intent(activity, SettingsActivity.class)));

        TextView fab = ui.text("＋  New chat", 16, ui.night ? 0xff141413 : Color.WHITE, Typeface.BOLD);

        fab.setGravity(Gravity.CENTER);

        fab.setBackground(ui.round(ui.ink, 26, 0));

        fab.setOnClickListener(view -> {

            ui.tick(view);

            host.newChat();
        });

        bottom.addView(avatar, new LayoutParams(ui.dp(48), ui.dp(48)));

        LayoutParams grow = new LayoutParams(0, ui.dp(52), 1);

        grow.leftMargin = ui.dp(12);

        bottom.addView(fab, grow);

        addView(bottom);
    }

    /**
     * Builds one nav row; filter reaches CollectionActivity as the type extra, e.g. Scheduled
     * sends tasks. The drawer is closed before the new screen starts.
     */
    private View nav(String icon, String label, String filter) {

        LinearLayout row = new LinearLayout(activity);

        row.setGravity(Gravity.CENTER_VERTICAL);

        row.setPadding(ui.dp(22), ui.dp(13), ui.dp(22), ui.dp(13));

        row.addView(ui.icon(icon, ui.ink, 24));

        TextView text = ui.text(label, 17, ui.ink, Typeface.BOLD);

        text.setPadding(ui.dp(18), 0, 0, 0);

        row.addView(text);

        row.setOnClickListener(view -> {

            host.closeDrawer();

            activity.startActivity(new Intent(activity, CollectionActivity.class).putExtra("type", filter));
        });

        return row;
    }

    void setOpen(String id) {

        openId = id == null ? "" : id;
    }

    /**
     * A status object without a chats key is treated as an empty list. Avatar initials are the
     * first two characters of the cached user's name in upper case, e.g. ada gives AD, J gives J,
     * and no name gives ?.
     */
    void setData(JSONObject status) {

        JSONArray incoming = status.optJSONArray("chats");

        chats = incoming == null ? new JSONArray() : incoming;

        JSONObject me = Api.cachedMe().optJSONObject("user");

        String name = me == null ? "" : me.optString("name", "");

        avatar.setText(name.isEmpty() ? "?" : name.substring(0, Math.min(2, name.length())).toUpperCase(Locale.getDefault()));

        // Goes through runSearch, so a query in the search field still filters the new list.
        runSearch(search.getText().toString().trim());
    }

    /**
     * Redraws the list from scratch. With withPinned, items whose pinned flag is true go under
     * Pinned and the rest under Recents, each in input order; without it every item goes under
     * Results. Null entries are skipped, and the empty message appears below the section label
     * only when items itself has no entries.
     */
    private void render(JSONArray items, boolean withPinned) {

        list.removeAllViews();

        JSONArray pinned = new JSONArray();

        JSONArray recent = new JSONArray();

        for (int i = 0; i < items.length(); i++) {

            JSONObject item = items.optJSONObject(i);

            if (item == null) {
                continue;
            }

            (withPinned && item.optBoolean("pinned") ? pinned : recent).put(item);
        }

        if (pinned.length() > 0) {

            label("Pinned");

            for (int i = 0; i < pinned.length(); i++) {

                row(pinned.optJSONObject(i));
            }
        }

        label(withPinned ? "Recents" : "Results");

        for (int i = 0; i < recent.length(); i++) {

            row(recent.optJSONObject(i));
        }

        if (items.length() == 0) {

            TextView empty = ui.text(withPinned ? "No chats yet." : "Nothing found.", 15, ui.faint, Typeface.NORMAL);

            empty.setPadding(ui.dp(22), ui.dp(10), ui.dp(22), 0);

            list.addView(empty);
        }
    }

    private void label(String value) {

        TextView text = ui.text(value, 15.5f, ui.faint, Typeface.BOLD);

        text.setPadding(ui.dp(22), ui.dp(14), ui.dp(22), ui.dp(6));

        list.addView(text);
    }

    /**
     * A tap passes the id to Host; a long press opens the chat menu on the hosting activity, which
     * is cast to ChatActivity. The row matching openId gets a faint rounded overlay, white at
     * night and black by day.
     */
    private void row(JSONObject chat) {

        String id = chat.optString("id");

        LinearLayout row = new LinearLayout(activity);

        row.setGravity(Gravity.CENTER_VERTICAL);

        row.setPadding(ui.dp(22), ui.dp(11), ui.dp(16), ui.dp(11));

        if (id.equals(openId)) {

            row.setBackground(ui.round(ui.night ? 0x1affffff : 0x0f000000, 12, 0));
        }

        // Missing titles show as Chat, and long titles are cut with an ellipsis on one line.
        TextView name = ui.text(chat.optString("title", "Chat"), 16.5f, ui.ink, Typeface.BOLD);

        name.setSingleLine(true);

        name.setEllipsize(TextUtils.TruncateAt.END);

        row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        row.setOnClickListener(view -> host.openChat(id));

        row.setOnLongClickListener(view -> {

            ui.tick(view);

            ((ChatActivity) activity).chatMenu(chat);

            return true;
        });

        list.addView(row);
    }

    /**
     * Search runs in two stages: a local title match shown at once, then a server query 350 ms
     * later on a background thread. Each call cancels the previous call's scheduled request if it
     * has not fired yet.
     */
    private void runSearch(String content) {

        if (pendingSearch != null) {

            handler.removeCallbacks(pendingSearch);
        }

        if (content.isEmpty()) {

            render(chats, true);

            return;
        }

        // Case-insensitive substring match, e.g. the query Plan matches the title Trip planning
        // because trip planning contains plan.
        String lower = content.toLowerCase(Locale.getDefault());

        JSONArray local = new JSONArray();

        for (int i = 0; i < chats.length(); i++) {

            JSONObject item = chats.optJSONObject(i);

            if (item != null && item.optString("title").toLowerCase(Locale.getDefault()).contains(lower)) {

                local.put(item);
            }
        }

        render(local, false);

        // The delayed runnable runs on the main thread only to start a worker thread, so the
        // network call stays off the UI thread.
        Runnable request = () -> new Thread(() -> {

            try {

                // The query is URL-encoded into q, so spaces and symbols reach the server intact.
                JSONObject result = Api.authed(
                        "GET", "/api/desktop/v1/m/search?q=" + URLEncoder.encode(content), null);

                JSONArray found = result.optJSONArray("chats");

                if (found != null) {

                    activity.runOnUiThread(() -> {

                        // Replies come late, so they are applied only if the field still holds the
                        // same query; a slow reply cannot overwrite results for newer text or the
                        // restored full list.
                        if (search.getText().toString().trim().equals(content)) {

                            render(found, false);
                        }
                    });
                }
            } catch (Api.ApiError ignored) {

                /* Local rows stay visible */
            }
        }).start();

        pendingSearch = request;

        handler.postDelayed(request, 350);
    }
}
