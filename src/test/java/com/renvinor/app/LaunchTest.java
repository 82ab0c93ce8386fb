/*
 * Checks that the launcher activity only routes. With no stored session it starts sign-in and
 * finishes itself, with the splash drawable as its theme's window background; once an access token
 * is saved, a second launch starts the chat screen.
 */
package com.renvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {
    @Test public void opensSignInWithoutSessionAndChatsWithOne() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SignInActivity.class.getName(), started(first));
        assertTrue(first.isFinishing());
        TypedArray splash = first.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        assertEquals(R.drawable.splash, splash.getResourceId(0, 0));
        assertNotNull(first.getDrawable(R.drawable.splash));

        // Saving only an access_token between the two launches is enough to change the route.
        Api.saveTokens(new JSONObject().put("access_token", "stored"));
        assertEquals(ChatActivity.class.getName(), started(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
