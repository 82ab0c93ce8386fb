/*
 * The chat screen and the drawer's Host. A top bar (drawer, title, new chat) sits above the
 * scrolling messages and the composer; the DrawerView lies over them on a shade that closes it
 * when tapped. refresh() reloads the account and the chat list in the background after every
 * change. The user's messages show as plain text, the assistant's through Md; a long press on a
 * reply reads it aloud at the stored voice speed. chatMenu() pins, renames or deletes a chat.
 */
package com.renvinor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements DrawerView.Host {
    /** A server call run off the main thread by async(). */
    private interface Call { JSONObject run() throws Exception; }

    private DrawerView drawer;
    private FrameLayout shade;
    private LinearLayout messages;
    private ScrollView scroll;
    private EditText input;
    private TextView title;
    /** The open chat's id; null while a new chat has not been sent yet. */
    private String chatId;
    private TextToSpeech tts;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        FrameLayout menu = ui.iconButton("menu", ui.ink, Color.TRANSPARENT, 46, 24);
        menu.setOnClickListener(v -> { ui.tick(v); shade.setVisibility(View.VISIBLE); });
        title = ui.serif("New chat", 20, ui.ink); title.setGravity(Gravity.CENTER);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout add = ui.iconButton("add", ui.ink, Color.TRANSPARENT, 46, 24);
        add.setOnClickListener(v -> { ui.tick(v); newChat(); });
        bar.addView(menu); bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); bar.addView(add);
        root.addView(bar);

        scroll = new ScrollView(this);
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        scroll.addView(messages);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(12));
        input = new EditText(this); input.setHint("Message Renvinor"); input.setHintTextColor(ui.faint);
        input.setTextColor(ui.ink); input.setTextSize(16); input.setMaxLines(6);
        input.setBackground(ui.round(ui.raised, 22, ui.line));
        input.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        FrameLayout send = ui.iconButton("up", Color.WHITE, ui.accent, 44, 24);
        send.setOnClickListener(v -> { ui.tick(v); send(); });
        composer.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)); gap.leftMargin = ui.dp(8);
        composer.addView(send, gap);
        root.addView(composer);
        frame.addView(root);

        // The shade covers the screen while the drawer is open; a tap on it closes the drawer, and
        // the drawer itself is clickable, so taps on it stay there.
        shade = new FrameLayout(this); shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> closeDrawer()); shade.setVisibility(View.GONE);
        drawer = new DrawerView(this, ui, this);
        shade.addView(drawer, new FrameLayout.LayoutParams(ui.dp(300), MATCH_PARENT, Gravity.START));
        frame.addView(shade);
        setContentView(frame); style(frame);
        refresh();
    }

    @Override protected void onDestroy() { if (tts != null) tts.shutdown(); super.onDestroy(); }

    /** Reloads the account and the chat list; a failure leaves the screen as it is. */
    private void refresh() {
        new Thread(() -> {
            try {
                Api.me();
                JSONObject status = Api.authed("GET", "/api/desktop/v1/m/status", null);
                runOnUiThread(() -> drawer.setData(status));
            } catch (Api.ApiError ignored) {}
        }).start();
    }

    /** Runs the call in the background and hands its answer to done on the UI thread, or shows its error. */
    private void async(Call call, Consumer<JSONObject> done, Runnable failed) {
        new Thread(() -> {
            try { JSONObject answer = call.run(); runOnUiThread(() -> done.accept(answer)); }
            catch (Exception e) {
                runOnUiThread(() -> {
                    if (failed != null) failed.run();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    @Override public void closeDrawer() { shade.setVisibility(View.GONE); }

    @Override public void newChat() {
        closeDrawer();
        chatId = null; drawer.setOpen(null);
        title.setText("New chat"); messages.removeAllViews();
    }

    @Override public void openChat(String id) {
        closeDrawer();
        async(() -> Api.authed("GET", "/api/desktop/v1/m/chats/" + id, null), this::show, null);
    }

    /** Shows a whole chat from the server and makes it the open one. */
    private void show(JSONObject chat) {
        chatId = chat.optString("id"); drawer.setOpen(chatId);
        title.setText(chat.optString("title", "Chat"));
        messages.removeAllViews();
        JSONArray list = chat.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            if (m != null) bubble(m.optString("role"), m.optString("text"));
        }
        refresh();
    }

    private View bubble(String role, String text) {
        TextView t = ui.text("", 16, ui.ink, Typeface.NORMAL);
        t.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); p.topMargin = ui.dp(10);
        if ("user".equals(role)) {
            t.setText(text); p.gravity = Gravity.END;
            t.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
            t.setBackground(ui.round(ui.raised, 18, ui.line));
        } else {
            t.setText(Md.render(this, text, ui.line, ui.accent));
            t.setMovementMethod(LinkMovementMethod.getInstance());
            t.setOnLongClickListener(v -> { ui.tick(v); speak(t.getText().toString()); return true; });
        }
        messages.addView(t, p);
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        return t;
    }

    /** Reads a reply aloud at the voice speed that Settings stores; the engine starts on first use. */
    private void speak(String text) {
        if (tts == null) {
            tts = new TextToSpeech(this, status -> { if (status == TextToSpeech.SUCCESS) speak(text); });
            return;
        }
        tts.setSpeechRate(Api.prefs().getFloat("voice_speed", 1f));
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply");
    }

    private void send() {
        String text = input.getText().toString();
        if (text.trim().isEmpty()) return;
        View mine = bubble("user", text);
        // Without a chat_id the server starts a new chat; put() leaves a null value out.
        async(() -> Api.authed("POST", "/api/desktop/v1/m/send",
                        new JSONObject().put("chat_id", chatId).put("text", text)),
                chat -> { input.setText(""); show(chat); },
                () -> messages.removeView(mine));
    }

    /** The chat menu, opened by a long press on a drawer row. */
    void chatMenu(JSONObject chat) {
        String id = chat.optString("id");
        boolean pinned = chat.optBoolean("pinned");
        new AlertDialog.Builder(this).setTitle(chat.optString("title", "Chat"))
                .setItems(new String[]{pinned ? "Unpin" : "Pin", "Rename", "Delete"}, (d, w) -> {
                    if (w == 0) change(id, "pinned", !pinned);
                    else if (w == 1) rename(id, chat.optString("title"));
                    else delete(id);
                }).show();
    }

    /** Sets one field of a chat, pinned or title, on the server. */
    private void change(String id, String key, Object value) {
        async(() -> Api.authed("POST", "/api/desktop/v1/m/chats/" + id, new JSONObject().put(key, value)), chat -> {
            if (id.equals(chatId)) title.setText(chat.optString("title", "Chat"));
            refresh();
        }, null);
    }

    private void rename(String id, String current) {
        EditText field = new EditText(this); field.setText(current); field.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("Rename chat").setView(field)
                .setPositiveButton("Rename", (d, w) -> {
                    String name = field.getText().toString().trim();
                    // An empty name changes nothing.
                    if (!name.isEmpty()) change(id, "title", name);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void delete(String id) {
        new AlertDialog.Builder(this).setTitle("Delete chat?").setMessage("This chat is removed from your account.")
                .setPositiveButton("Delete", (d, w) -> async(() -> Api.authed("DELETE", "/api/desktop/v1/m/chats/" + id, null),
                        done -> { if (id.equals(chatId)) newChat(); refresh(); }, null))
                .setNegativeButton("Cancel", null).show();
    }
}
