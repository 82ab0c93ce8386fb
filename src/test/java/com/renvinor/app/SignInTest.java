/*
 * Checks the sign-in screen's browser round trip: a good sign-in opens the chats and leaves a
 * session, and four bad callbacks each show their own message. expect builds a fresh sign-in and
 * reads the state the app sent to the browser. It then back-dates the stored PKCE start and
 * delivers the redirect as a new Intent.
 */
package com.renvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {
    @Test public void exchangesTheCodeAndOpensChats() throws Exception {
        SignInActivity done = signIn();
        assertEquals(ChatActivity.class.getName(), started(done));
        assertTrue(Api.signedIn());
    }

    /** Begins a sign-in, makes it age ms old, hands back the callback with query (STATE: the real state) and waits for message. */
    private static void expect(String query, long age, String message) throws Exception {
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
        click(c.get(), "Sign in with Renvinor");
        Uri browser = shadowOf(c.get()).getNextStartedActivity().getData();
        // Back-dating pkce_time by age reaches the expiry case without waiting.
        Api.prefs().edit().putLong("pkce_time", System.currentTimeMillis() - age).apply();
        c.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(SignInActivity.REDIRECT + "?" + query.replace("STATE", browser.getQueryParameter("state")))));
        waitFor(() -> find(c.get(), message) != null);
    }

    @Test public void failedCallbacksShowTheirMessage() throws Exception {
        expect("error=access_denied&state=STATE", 0, "Sign-in was cancelled.");
        // A state that does not match the one sent gets the same expired message as an old link.
        expect("code=abc&state=foreign", 0, "That sign-in link has expired. Tap Sign in again.");
        // Eleven minutes old must count as expired, while the other cases, at age 0, must not.
        expect("code=abc&state=STATE", 11 * 60_000, "That sign-in link has expired. Tap Sign in again.");
        // A correct, fresh state with a code that was never issued must end with the invalid-code
        // message.
        expect("code=forged&state=STATE", 0, "That sign-in code is not valid. Sign in again.");
    }
}
