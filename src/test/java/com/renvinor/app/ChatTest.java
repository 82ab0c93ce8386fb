package com.renvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {
    private static ChatActivity open() throws Exception {
        signIn();
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    /** Sends text from the composer and waits for the stand-in's reply and for the chat in the drawer. */
    private static TextView say(ChatActivity a, String text) throws Exception {
        find(a, "Message Renvinor").setText(text);
        click(a, "up");
        waitFor(() -> find(a, "\u258e " + text) != null && find(drawer(a), text.substring(0, Math.min(40, text.length()))) != null);
        return find(a, "\u258e " + text);
    }

    private static View drawer(ChatActivity a) {
        try {
            Field f = ChatActivity.class.getDeclaredField("drawer");
            f.setAccessible(true);
            return (View) f.get(a);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The texts under v, one a line, in screen order. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    /** The drawer row of the chat titled title. */
    private static View row(ChatActivity a, String title) { return (View) find(drawer(a), title).getParent(); }

    @Test public void sendsANewChatAndShowsTheMarkdownReply() throws Exception {
        ChatActivity a = open();
        find(a, "Message Renvinor").setText("   ");
        click(a, "up");
        // No bubble holds the blank text: the composer is the first view that does.
        assertTrue(find(a, "   ") instanceof EditText);

        Spanned reply = (Spanned) say(a, "Sorting snake_case lists").getText();
        assertEquals("You wrote 3 words. Here it is again:\n\n\u258e Sorting snake_case lists\n\n"
                + "  \u2022 First word: Sorting\n  \u2022 Last word: lists", reply.toString());
        assertEquals("You wrote 3 words.", reply.subSequence(reply.getSpanStart(reply.getSpans(0, 1, StyleSpan.class)[0]),
                reply.getSpanEnd(reply.getSpans(0, 1, StyleSpan.class)[0])).toString());
        assertEquals(2, reply.getSpans(0, reply.length(), TypefaceSpan.class).length);
        // The title bar, the first view holding the chat's title, shows it.
        assertEquals("Sorting snake_case lists", find(a, "Sorting snake_case lists").getText().toString());
        assertNotNull(row(a, "Sorting snake_case lists").getBackground());

        Api.prefs().edit().putString("access_token", "revoked").apply();
        find(a, "Message Renvinor").setText("Lost words");
        click(a, "up");
        waitFor(() -> "Your session has ended. Sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        // The text stays in the composer and its bubble is gone, so the composer is the first view holding it.
        assertTrue(find(a, "Lost words") instanceof EditText);
    }

    @Test public void drawerListsPinnedAndRecentsWithInitials() throws Exception {
        signIn();
        String send = "/api/desktop/v1/m/send";
        String pear = Api.authed("POST", send, new JSONObject().put("text", "Pear question")).getString("id");
        Api.authed("POST", "/api/desktop/v1/m/chats/" + pear, new JSONObject().put("pinned", true));
        Api.authed("POST", send, new JSONObject().put("text", "Plum question"));

        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        waitFor(() -> texts(drawer(a)).contains("Plum question"));
        String list = texts(drawer(a));
        assertTrue(list, list.indexOf("Pinned\n") < list.indexOf("Pear question\n"));
        assertTrue(list, list.indexOf("Pear question\n") < list.indexOf("Recents\n"));
        assertTrue(list, list.indexOf("Recents\n") < list.indexOf("Plum question\n"));
        assertTrue(list, list.contains("AD\n"));
    }

    @Test public void searchShowsTitleMatchesAtOnceThenTheServers() throws Exception {
        ChatActivity a = open();
        say(a, "Quince alpha");
        click(a, "add");
        say(a, "Tell me everything there is to know about quince jam");
        find(drawer(a), "Search chats").setText("quince");
        String local = texts(drawer(a));
        assertTrue(local, local.contains("Results\nQuince alpha\n") && !local.contains("Tell me"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        waitFor(() -> texts(drawer(a)).contains("Tell me"));
    }

    @Test public void opensAChatFromTheDrawer() throws Exception {
        ChatActivity a = open();
        say(a, "Fig tart tips");
        click(a, "add");
        assertNull(find(a, "Here it is again"));
        row(a, "Fig tart tips").performClick();
        waitFor(() -> find(a, "\u258e Fig tart tips") != null);
    }

    @Test public void readsAReplyAloudAtTheStoredSpeed() throws Exception {
        ChatActivity a = open();
        Api.prefs().edit().putFloat("voice_speed", 1.5f).apply();
        say(a, "Read me").performLongClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("You wrote 2 words."));
        Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        assertEquals(150, ((Bundle) params.get(tts)).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    /** Long-presses the chat's drawer row and picks item of its menu. */
    private static void menu(ChatActivity a, String title, String item) {
        row(a, title).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<CharSequence> items = java.util.Arrays.asList(shadowOf(d).getItems());
        assertTrue(items.toString(), items.contains(item));
        shadowOf(d).clickOnItem(items.indexOf(item));
    }

    @Test public void chatMenuPinsRenamesAndDeletes() throws Exception {
        ChatActivity a = open();
        say(a, "Cherry menu");
        menu(a, "Cherry menu", "Pin");
        waitFor(() -> texts(drawer(a)).matches("(?s).*Pinned\n(.+\n)*Cherry menu\n(.+\n)*Recents\n.*"));

        menu(a, "Cherry menu", "Rename");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Damson menu");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(drawer(a)).contains("Damson menu") && !texts(drawer(a)).contains("Cherry menu"));

        menu(a, "Damson menu", "Unpin");
        waitFor(() -> texts(drawer(a)).matches("(?s).*Recents\n(.+\n)*Damson menu\n.*"));
        menu(a, "Damson menu", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(drawer(a)).contains("Damson menu") && find(a, "Here it is again") == null);
    }
}
